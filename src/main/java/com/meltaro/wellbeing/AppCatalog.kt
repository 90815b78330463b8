/*
 * Lists the launchable apps installed on the device, other than this one, once per package.
 */
package com.meltaro.wellbeing

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import java.util.Locale

object AppCatalog {
    data class App(val label: String, val packageName: String, val applicationInfo: ApplicationInfo)

    /** With sorted, the list is ordered by label, ignoring case, as the app lists show it. */
    fun installed(context: Context, sorted: Boolean): List<App> {
        val pm = context.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = pm.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.applicationInfo }
            .filter { it.packageName != context.packageName }
            .distinctBy { it.packageName }
            .map { App(pm.getApplicationLabel(it).toString(), it.packageName, it) }
        return if (sorted) apps.sortedBy { it.label.lowercase(Locale.ROOT) } else apps
    }
}
