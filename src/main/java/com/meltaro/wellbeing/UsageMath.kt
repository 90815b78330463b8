/*
 * Formats durations and multi-year projections for display, and clips a time span to a range.
 */
package com.meltaro.wellbeing

import java.util.Locale
import kotlin.math.max
import kotlin.math.min

internal object UsageMath {
    fun duration(millis: Long): String {
        // Negative input shows as 0 sec and partial seconds are dropped, so 3,725,000 ms gives 1
        // hr 2 min.
        val seconds = max(0L, millis) / 1_000
        if (seconds < 60) return "$seconds sec"

        val minutes = seconds / 60
        val hours = minutes / 60
        val remainingMinutes = minutes % 60

        return if (hours == 0L) {
            "$minutes min"
        } else {
            val hourText = if (hours == 1L) "hr" else "hrs"
            "$hours $hourText" + if (remainingMinutes == 0L) "" else " $remainingMinutes min"
        }
    }

    fun projection(dailyMillis: Long, years: Int): String {
        // Daily milliseconds become days over the years: two hours a day for 1 year is 2/24 ×
        // 365.25 ≈ 30 days.
        val days = (max(0L, dailyMillis).toDouble() / 86_400_000.0) * 365.25 * years
        return when {
            days < 1.0 -> String.format(Locale.US, "%.1f days", days)
            days < 365.25 -> String.format(Locale.US, "%.0f days", days)
            else -> String.format(Locale.US, "%.1f years", days / 365.25)
        }
    }

    /**
     * Returns zero when the two spans don't meet.
     */
    fun overlap(start: Long, end: Long, from: Long, to: Long): Long =
        max(0L, min(end, to) - max(start, from))
}
