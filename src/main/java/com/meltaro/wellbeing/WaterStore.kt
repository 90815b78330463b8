/*
 * Keeps the daily water goal and one glass count per day in the "wellbeing" preferences. Days are
 * ISO dates in local time, so a count stored as "water_2026-12-24" belongs to that date alone.
 */
package com.meltaro.wellbeing

import android.content.SharedPreferences
import java.time.LocalDate

object WaterStore {
    const val GOAL = "water_goal"

    fun goal(prefs: SharedPreferences): Int = prefs.getInt(GOAL, 8)

    fun today(): String = LocalDate.now().toString()

    fun count(prefs: SharedPreferences, day: String): Int = prefs.getInt("water_$day", 0)

    /** Adds one glass to today and returns the new count. */
    fun add(prefs: SharedPreferences): Int {
        val day = today()
        val count = count(prefs, day) + 1
        prefs.edit().putInt("water_$day", count).apply()
        return count
    }
}
