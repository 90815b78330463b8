/*
 * Keeps the latest published app version in its own shared preferences and compares it with the
 * installed build. check fetches the version from WellbeingApi and must run before the readers
 * return anything but their defaults. Until then the stored code reads 0, so no update is
 * reported.
 */
package com.meltaro.wellbeing

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager

object UpdateChecker {
    private const val PREFS = "app_update"

    /** Fetches the published version info and stores it locally. */
    @Throws(Exception::class)
    fun check(context: Context) {
        val json = WellbeingApi.appVersion()
        prefs(context).edit()
            .putInt("latest_code", json.getInt("version_code"))
            .putString("latest_name", json.getString("version_name"))
            .putString("apk_url", json.getString("apk_url"))
            .apply()
    }

    /** True when the published build is newer than what is installed. */
    fun newerBuildPublished(context: Context): Boolean =
        prefs(context).getInt("latest_code", 0) > installedVersionCode(context)

    /**
     * Also false when the user dismissed this exact version code: after dismiss stores 12, a
     * published 12 stays hidden, but a later 13 shows again.
     */
    fun updateAvailable(context: Context): Boolean =
        newerBuildPublished(context) &&
            latestCode(context) != prefs(context).getInt("dismissed_code", 0)

    fun latestCode(context: Context): Int = prefs(context).getInt("latest_code", 0)

    fun latestName(context: Context): String = prefs(context).getString("latest_name", "") ?: ""

    fun apkUrl(context: Context): String = prefs(context).getString("apk_url", "") ?: ""

    fun dismiss(context: Context) {
        prefs(context).edit().putInt("dismissed_code", prefs(context).getInt("latest_code", 0)).apply()
    }

    /**
     * Falls back to 0 if the package lookup fails, which makes any published code above 0 count as
     * newer.
     */
    fun installedVersionCode(context: Context): Int = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        0
    }

    /**
     * Goes through applicationContext so every caller, whatever its context, reads the same
     * "app_update" file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
