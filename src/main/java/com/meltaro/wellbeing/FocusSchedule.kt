/*
 * Decides from a day bitmask and a minute-of-day window whether a schedule applies at a given
 * moment, and combines that result with consent and the manual switch.
 */
package com.meltaro.wellbeing

import java.util.Calendar

object FocusSchedule {
    fun active(enabled: Boolean, days: Int, start: Int, end: Int, now: Calendar): Boolean {
        if (!enabled || start == end) return false
        val today = now.get(Calendar.DAY_OF_WEEK) - 1
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // Example overnight window: start 1320, end 360. At Tuesday 02:00 the minute is 120, which
        // is below 360, so Monday's bit decides.
        return if (start < end) {
            days and (1 shl today) != 0 && minute in start until end
        } else {
            // Overnight window: the part after midnight belongs to the previous day.
            (minute >= start && days and (1 shl today) != 0) ||
                (minute < end && days and (1 shl ((today + 6) % 7)) != 0)
        }
    }

    fun blocking(consent: Boolean, blockNow: Boolean, scheduled: Boolean): Boolean =
        consent && (blockNow || scheduled)
}
