/*
 * Reads consent, the manual focus switch and the schedule from preferences, and reports whether
 * blocking applies right now.
 */
package com.meltaro.wellbeing

import android.content.SharedPreferences
import java.util.Calendar

object FocusSettings {
    /**
     * Sunday is bit 0, so bits 1 to 5 select Monday to Friday. The default window of 480 to 1080
     * minutes is 08:00 to 18:00.
     */
    const val WEEKDAYS = 0b0111110

    fun active(prefs: SharedPreferences): Boolean = FocusSchedule.blocking(
        consent = prefs.getBoolean("accessibility_consent", false),
        blockNow = prefs.getBoolean("focus_now", false),
        scheduled = FocusSchedule.active(
            enabled = prefs.getBoolean("schedule_enabled", false),
            days = prefs.getInt("schedule_days", WEEKDAYS),
            start = prefs.getInt("schedule_start", 480),
            end = prefs.getInt("schedule_end", 1080),
            now = Calendar.getInstance(),
        ),
    )
}
