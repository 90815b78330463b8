/*
 * Carries the user's settings between this device and the account on the server: sync sends this
 * device's values up, restoreAtLogin writes the account's saved values back into the "wellbeing"
 * preferences. Only the keys below travel; consent, focus-now and daily counts stay on the device.
 */
package com.meltaro.wellbeing

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object WellbeingSettings {
    val KEYS = listOf(
        WaterStore.GOAL, "water_reminders", "water_quiet_enabled", "water_quiet_start", "water_quiet_end",
        "schedule_enabled", "schedule_days", "schedule_start", "schedule_end", "blocked_apps", "apps", "theme",
    )

    /** Sends the settings up; a failure is logged and the next sync sends them again. */
    fun sync(context: Context) {
        val token = WellbeingAccount.token(context) ?: return
        val prefs = context.getSharedPreferences("wellbeing", Context.MODE_PRIVATE)
        val settings = JSONObject()
        for (key in KEYS) {
            when (val value = prefs.all[key]) {
                null -> {}
                is Set<*> -> settings.put(key, JSONArray(value.sortedBy { it.toString() }))
                else -> settings.put(key, value)
            }
        }
        try {
            WellbeingApi.saveSettings(token, settings)
        } catch (error: Exception) {
            Log.w("meltaro", "Settings sync failed", error)
        }
    }

    fun restoreAtLogin(context: Context) {
        val token = WellbeingAccount.token(context) ?: return
        val saved = WellbeingApi.settings(token)
        val prefs = context.getSharedPreferences("wellbeing", Context.MODE_PRIVATE)
        val edit = prefs.edit()
        for (key in KEYS) {
            when (val value = saved.opt(key)) {
                is Boolean -> edit.putBoolean(key, value)
                is Number -> edit.putInt(key, value.toInt())
                is String -> edit.putString(key, value)
                is JSONArray -> edit.putStringSet(key, (0 until value.length()).mapTo(HashSet()) { value.getString(it) })
            }
        }
        edit.apply()
        if (prefs.getBoolean("water_reminders", false)) {
            WaterReminders.createChannel(context)
            WaterReminders.schedule(context)
        }
        WellbeingWidgets.refresh(context)
    }
}
