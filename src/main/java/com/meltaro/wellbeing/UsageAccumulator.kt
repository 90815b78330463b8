/*
 * Totals how long each selected package was in the foreground, clipped to the from–to range, by
 * replaying resume, pause, screen and power events in time order. Each package keeps the set of
 * its resumed activities and the time its current span began. A span closes on the last pause,
 * screen-off, shutdown or the final finish() call, and only its in-range overlap is added.
 */
package com.meltaro.wellbeing

internal class UsageAccumulator(
    private val selected: Set<String>,
    private val from: Long,
    private val to: Long
) {
    /**
     * A package counts as foreground while this set is non-empty; start holds INACTIVE when no
     * span is being timed.
     */
    private class State {
        val activities: HashSet<String> = HashSet()
        var start: Long = INACTIVE
    }

    private val active = HashMap<String, State>()
    private val totals = HashMap<String, Long>()
    private var interactive = true

    fun resume(pkg: String?, activity: String?, time: Long) {
        if (pkg !in selected) return

        val state = active.getOrPut(pkg!!) { State() }
        // A repeated resume of an activity that is already open keeps the original start.
        if (!state.activities.add(activity.orEmpty())) return

        if (state.activities.size == 1 && interactive) {
            state.start = time
        }
    }

    fun pause(pkg: String?, activity: String?, time: Long) {
        val state = active[pkg] ?: return

        if (state.activities.remove(activity.orEmpty()) && state.activities.isEmpty()) {
            finish(pkg!!, state, time)
            active.remove(pkg)
        }
    }

    fun screenOff(time: Long) {
        if (!interactive) return

        active.forEach { (pkg, state) -> finish(pkg, state, time) }
        interactive = false
    }

    fun screenOn(time: Long) {
        if (interactive) return

        interactive = true
        // Packages resumed while the screen was off have no start yet, so their timing begins
        // here.
        active.values.forEach { state ->
            if (state.activities.isNotEmpty()) state.start = time
        }
    }

    fun shutdown(time: Long) {
        active.forEach { (pkg, state) -> finish(pkg, state, time) }
        active.clear()
    }

    fun startup() {
        active.clear()
        interactive = true
    }

    fun finish(): Map<String, Long> {
        active.forEach { (pkg, state) -> finish(pkg, state, to) }
        active.clear()
        return totals
    }

    /**
     * For example, start 500, end 2000 and range 1000–5000 add 1000 ms; resetting start stops a
     * later call from counting the span twice.
     */
    private fun finish(pkg: String, state: State, end: Long) {
        if (state.start == INACTIVE) return

        val overlap = UsageMath.overlap(state.start, end, from, to)
        totals[pkg] = (totals[pkg] ?: 0L) + overlap
        state.start = INACTIVE
    }

    private companion object {
        const val INACTIVE = -1L
    }
}
