/*
 * Computes reminder times for water breaks spread evenly across a 12-hour window starting at 07:00
 * local time. A goal of n glasses puts slot i at 07:00 plus i × 720 / n minutes, and next,
 * isBehind and shouldNotify all share that window.
 */
package com.meltaro.wellbeing

import java.util.Calendar

internal object WaterReminderSchedule {
    const val MAX_GOAL = 8
    private const val START_MINUTES = 7 * 60
    private const val WINDOW_MINUTES = 12 * 60

    fun next(now: Calendar, goal: Int): Long {
        require(goal in 1..MAX_GOAL) { "Reminder goal must be between 1 and $MAX_GOAL" }
        val day = now.clone() as Calendar
        // Two passes cover today and tomorrow; the first slot is always 07:00, so the second pass
        // always returns. For example, goal 4 at 20:00 gives 07:00 the next day.
        repeat(2) {
            for (index in 0 until goal) {
                val minute = START_MINUTES + index * WINDOW_MINUTES / goal
                val candidate = day.clone() as Calendar
                candidate.set(Calendar.HOUR_OF_DAY, minute / 60)
                candidate.set(Calendar.MINUTE, minute % 60)
                candidate.set(Calendar.SECOND, 0)
                candidate.set(Calendar.MILLISECOND, 0)
                if (candidate.timeInMillis > now.timeInMillis) return candidate.timeInMillis
            }
            day.add(Calendar.DAY_OF_YEAR, 1)
        }
        error("Could not find next water reminder")
    }

    fun untilText(millisUntil: Long): String {
        // Rounds up to whole minutes with a minimum of 1, so 61,000 ms reads "in 2 min" and
        // 3,600,000 ms reads "in 1 h".
        val minutes = maxOf(1, (millisUntil + 59_999) / 60_000)
        if (minutes < 60) return "in $minutes min"
        val hours = minutes / 60
        val remainingMinutes = minutes % 60
        return "in $hours h" + if (remainingMinutes == 0L) "" else " $remainingMinutes min"
    }

    fun shouldNotify(scheduledAt: Long, now: Calendar): Boolean {
        // Rejects a missing extra (0) or a future time; a late alarm from another day, or one
        // handled after the window ends at 19:00, stays silent.
        if (scheduledAt <= 0 || scheduledAt > now.timeInMillis) return false
        val scheduled = now.clone() as Calendar
        scheduled.timeInMillis = scheduledAt
        val minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        return scheduled.get(Calendar.ERA) == now.get(Calendar.ERA) &&
            scheduled.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
            scheduled.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) &&
            minutes in START_MINUTES until START_MINUTES + WINDOW_MINUTES
    }

    fun isBehind(goal: Int, count: Int, now: Calendar): Boolean {
        require(goal in 1..MAX_GOAL) { "Reminder goal must be between 1 and $MAX_GOAL" }
        val minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        if (minutes !in START_MINUTES until START_MINUTES + WINDOW_MINUTES) return false

        // Counts the slots already reached: goal 4 at 11:30 has passed 07:00 and 10:00, so fewer
        // than 2 glasses logged means behind.
        val elapsedSlots = (0 until goal).count { index ->
            minutes >= START_MINUTES + index * WINDOW_MINUTES / goal
        }
        return count < elapsedSlots
    }

    fun isQuiet(enabled: Boolean, start: Int, end: Int, minute: Int): Boolean {
        if (!enabled) return false
        require(start != end) { "Quiet hours must have different start and end times" }
        // An end earlier than the start wraps past midnight, so 22:00–07:00 covers 23:00 and 06:00
        // but not 07:00.
        return if (start < end) minute in start until end else minute >= start || minute < end
    }
}
