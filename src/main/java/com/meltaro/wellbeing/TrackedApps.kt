/*
 * Merges the strings stored under "apps" and "blocked_apps" into one new set, so an entry in both
 * appears once.
 */
package com.meltaro.wellbeing

import android.content.SharedPreferences

object TrackedApps {
    fun selected(prefs: SharedPreferences): Set<String> {
        val apps = HashSet(prefs.getStringSet("apps", emptySet()) ?: emptySet())
        apps.addAll(prefs.getStringSet("blocked_apps", emptySet()) ?: emptySet())
        return apps
    }
}
