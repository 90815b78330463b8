/*
 * Watches which app comes to the front and, while focus blocking applies, sends a blocked app to
 * FocusPromptActivity unless it holds an unexpired five-minute grant or the prompt already shows.
 * When a grant ends, usage events tell whether that app is still in front, and if so it is
 * blocked again.
 */
package com.meltaro.wellbeing

import android.accessibilityservice.AccessibilityService
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.accessibility.AccessibilityEvent

class FocusAccessibilityService : AccessibilityService() {
    private val handler = Handler(Looper.getMainLooper())
    private val grantEnded = Runnable { applyFilter() }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        applyFilter()
        WellbeingWidgets.refresh(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            event.packageName?.let { check(it.toString()) }
        }
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        handler.removeCallbacks(grantEnded)
        if (instance === this) instance = null
        WellbeingWidgets.refresh(this)
        super.onDestroy()
    }

    /** Starts the prompt when pkg is blocked now; returns whether it did. */
    private fun check(pkg: String): Boolean {
        val prefs = getSharedPreferences("wellbeing", Context.MODE_PRIVATE)
        if (promptShowing || pkg == packageName || !FocusSettings.active(prefs) ||
            pkg !in prefs.getStringSet("blocked_apps", emptySet()).orEmpty() ||
            prefs.getLong("focus_grant_$pkg", 0L) > System.currentTimeMillis()
        ) return false
        startActivity(Intent(this, FocusPromptActivity::class.java)
            .putExtra("package", pkg)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        return true
    }

    /** Drops ended grants, blocks again an app still in front, and waits for the next grant to end. */
    private fun applyFilter() {
        handler.removeCallbacks(grantEnded)
        val prefs = getSharedPreferences("wellbeing", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val grants = prefs.all.filterKeys { it.startsWith("focus_grant_") }.mapValues { it.value as Long }
        val ended = grants.filterValues { it <= now }.keys
        if (ended.isNotEmpty()) {
            val edit = prefs.edit()
            ended.forEach { edit.remove(it) }
            edit.apply()
            foreground(now)?.let { if ("focus_grant_$it" in ended) check(it) }
        }
        grants.values.filter { it > now }.minOrNull()?.let { handler.postDelayed(grantEnded, it - now) }
    }

    /** The package whose activity was resumed last and not paused since, from the last hour of usage events. */
    private fun foreground(now: Long): String? {
        if (!hasUsageAccess(this)) return null
        val usage = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val events = usage.queryEvents(now - 60 * 60_000L, now) ?: return null
        val event = UsageEvents.Event()
        var front: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            when (event.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> front = event.packageName
                UsageEvents.Event.ACTIVITY_PAUSED -> if (front == event.packageName) front = null
            }
        }
        return front
    }

    companion object {
        @Volatile
        private var instance: FocusAccessibilityService? = null
        @Volatile
        private var promptShowing = false

        fun isConnected(): Boolean = instance != null

        fun setPromptShowing(context: Context, showing: Boolean) {
            promptShowing = showing
        }

        /** Applies the current blocked apps and grants to the running service. */
        fun updateFilter() {
            instance?.let { service -> service.handler.post { service.applyFilter() } }
        }

        fun hasUsageAccess(context: Context): Boolean {
            val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
            return if (mode == AppOpsManager.MODE_DEFAULT) {
                context.checkSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED
            } else mode == AppOpsManager.MODE_ALLOWED
        }
    }
}
