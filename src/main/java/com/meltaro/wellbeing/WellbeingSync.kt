/*
 * Sends today's summary for the signed-in account: water logged against the goal and, where
 * usage access is given, the time spent in the tracked apps. A failure throws, so the worker
 * retries.
 */
package com.meltaro.wellbeing

import android.content.Context
import org.json.JSONObject

object WellbeingSync {
    fun uploadToday(context: Context) {
        val token = WellbeingAccount.token(context) ?: return
        val prefs = context.getSharedPreferences("wellbeing", Context.MODE_PRIVATE)
        val day = WaterStore.today()
        val summary = JSONObject()
            .put("day", day)
            .put("water_count", WaterStore.count(prefs, day))
            .put("water_goal", WaterStore.goal(prefs))
        if (FocusAccessibilityService.hasUsageAccess(context)) {
            summary.put("usage_ms", UsageReader.today(context, TrackedApps.selected(prefs)).values.sum())
        }
        WellbeingApi.uploadSummary(token, summary)
    }
}
