/*
 * Turns glasses logged against the daily goal into a 0..100 progress value.
 */
package com.meltaro.wellbeing

object WaterTracker {
    fun progress(count: Int, goal: Int): Int =
        if (goal <= 0) 0 else (count * 100 / goal).coerceIn(0, 100)
}
