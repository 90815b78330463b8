package com.meltaro.wellbeing

import android.app.AppOpsManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Work finishes on other threads and posts back to the main one: wait until it is done. */
fun settle(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        ShadowLooper.idleMainLooper()
    }
}

/** Every view under root, depth first. */
fun views(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

/** The shown text of every visible TextView under root. */
fun texts(root: View): List<String> =
    views(root).filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }

/** The visible TextView (or Button) whose text or hint is the given one. */
fun <T : TextView> find(root: View, label: String): T =
    @Suppress("UNCHECKED_CAST")
    views(root).filterIsInstance<TextView>().first { it.isShown && (it.text.toString() == label || it.hint?.toString() == label) } as T

/** The text of one TextView in widget id's current views. */
fun widgetText(context: Context, id: Int, view: Int): String =
    shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id).findViewById<TextView>(view)!!.text.toString()

/** Installs a launchable app under pkg, as the launcher and AppCatalog see it. */
fun installApp(context: Context, pkg: String, label: String) {
    val component = ComponentName(pkg, "$pkg.Main")
    val app = ApplicationInfo().apply { packageName = pkg; name = label; nonLocalizedLabel = label }
    shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
    shadowOf(context.packageManager).addActivityIfNotPresent(component)
    shadowOf(context.packageManager).addIntentFilterForActivity(
        component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** Gives or refuses this app usage access, the app op that hasUsageAccess reads. */
fun usageAccess(context: Context, allowed: Boolean) {
    val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName,
        if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
}

/** Starts the focus service and connects it, as the system does once the user turns it on. */
fun connectFocusService(): FocusAccessibilityService = Robolectric.setupService(FocusAccessibilityService::class.java).also {
    FocusAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
}
