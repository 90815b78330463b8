/*
 * Reads today's foreground time for the selected packages from the system usage-event stream. It
 * queries from one day before local midnight and feeds every event, in order, into a
 * UsageAccumulator bounded to midnight–now. It then returns the accumulator's per-package totals,
 * so only time after midnight is counted.
 */
package com.meltaro.wellbeing

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import java.util.Calendar

internal object UsageReader {
    fun today(context: Context, selected: Set<String>): Map<String, Long> {
        val dayStart = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        val now = System.currentTimeMillis()
        // Query from the previous day so activities already open at midnight are seen.
        val queryStart = Calendar.getInstance().apply {
            timeInMillis = dayStart
            add(Calendar.DAY_OF_YEAR, -1)
        }.timeInMillis

        val usage = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // A null result from queryEvents becomes an exception for the caller instead of an empty
        // map.
        val events = usage.queryEvents(queryStart, now)
            ?: throw IllegalStateException("Android could not provide usage events.")

        val accumulator = UsageAccumulator(selected, dayStart, now)
        // One Event object is reused, and getNextEvent overwrites its fields on each call, so it
        // has to be read before the next loop step.
        val event = UsageEvents.Event()

        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            when (event.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED ->
                    accumulator.resume(event.packageName, event.className, event.timeStamp)
                UsageEvents.Event.ACTIVITY_PAUSED ->
                    accumulator.pause(event.packageName, event.className, event.timeStamp)
                UsageEvents.Event.SCREEN_INTERACTIVE ->
                    accumulator.screenOn(event.timeStamp)
                UsageEvents.Event.SCREEN_NON_INTERACTIVE ->
                    accumulator.screenOff(event.timeStamp)
                UsageEvents.Event.DEVICE_SHUTDOWN ->
                    accumulator.shutdown(event.timeStamp)
                // Startup clears tracked activities and re-enables timing; all other event types
                // are ignored.
                UsageEvents.Event.DEVICE_STARTUP -> accumulator.startup()
            }
        }

        return accumulator.finish()
    }
}
