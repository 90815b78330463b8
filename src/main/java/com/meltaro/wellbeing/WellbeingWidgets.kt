/*
 * Builds and pushes the remote views for the water, focus and usage home-screen widgets from the
 * shared "wellbeing" preferences. A refresh call hands the work to one background thread, which
 * looks up the placed widget ids for each provider and redraws only the kinds that exist. All
 * three views get the same time stamp and a tap target that opens the main activity on a tab, and
 * the water widget also gets an add button that sends a broadcast to its receiver.
 */
package com.meltaro.wellbeing

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.text.format.DateFormat
import android.util.Log
import android.widget.RemoteViews
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.concurrent.Executors

object WellbeingWidgets {
  /**
   * One thread, so refreshes run one at a time in the order they were asked for and never redraw
   * the same widgets at once.
   */
  private val EXECUTOR = Executors.newSingleThreadExecutor()

  fun refresh(context: Context) = refresh(context, null)

  /**
   * Takes the pending result of a receiver that called goAsync, if any, and finishes it in the
   * finally block so the broadcast ends even when update throws; the task keeps only the
   * application context.
   */
  fun refresh(context: Context, result: BroadcastReceiver.PendingResult?) {
    val app = context.applicationContext
    EXECUTOR.execute {
      try {
        update(app)
      } finally {
        result?.finish()
      }
    }
  }

  private fun update(context: Context) {
    val manager = AppWidgetManager.getInstance(context)
    val waterIds = ids(context, manager, WaterWidgetProvider::class.java)
    val focusIds = ids(context, manager, FocusWidgetProvider::class.java)
    val usageIds = ids(context, manager, UsageWidgetProvider::class.java)
    // Nothing is placed, so preferences are not read and nothing is drawn.
    if (waterIds.isEmpty() && focusIds.isEmpty() && usageIds.isEmpty()) return
    val prefs = context.getSharedPreferences("wellbeing", Context.MODE_PRIVATE)
    // Formatted once so every widget drawn in this pass shows the same time, in the device's 12-
    // or 24-hour style.
    val stamp =
        "Updated " + DateFormat.getTimeFormat(context).format(Calendar.getInstance().time)
    if (waterIds.isNotEmpty()) updateWater(context, manager, waterIds, prefs, stamp)
    if (focusIds.isNotEmpty()) updateFocus(context, manager, focusIds, prefs, stamp)
    if (usageIds.isNotEmpty()) updateUsage(context, manager, usageIds, prefs, stamp)
  }

  private fun ids(
      context: Context,
      manager: AppWidgetManager,
      provider: Class<*>,
  ): IntArray = manager.getAppWidgetIds(ComponentName(context, provider))

  /**
   * Each widget passes its own request code; PendingIntents that differ only in extras are treated
   * as the same one, so distinct codes keep each tab's extra from being overwritten by
   * FLAG_UPDATE_CURRENT.
   */
  private fun open(context: Context, tab: String, request: Int): PendingIntent {
    val intent =
        Intent(context, MainActivity::class.java)
            .putExtra("open_tab", tab)
            .addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK)
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    return PendingIntent.getActivity(context, request, intent, flags)
  }

  private fun updateWater(
      context: Context,
      manager: AppWidgetManager,
      ids: IntArray,
      prefs: SharedPreferences,
      stamp: String,
  ) {
    val count = WaterStore.count(prefs, WaterStore.today())
    val goal = WaterStore.goal(prefs)
    val views = RemoteViews(context.packageName, R.layout.widget_water)
    // With goal 8 and count 3 this reads "3 / 8"; with goal 0 or less it shows just "3" and the
    // bar below stays empty.
    views.setTextViewText(R.id.widget_value, if (goal > 0) "$count / $goal" else "$count")
    views.setTextViewText(
        R.id.widget_next,
        WaterReminders.nextBreakText(context, prefs, Calendar.getInstance()))
    views.setProgressBar(
        R.id.widget_progress, 100, if (goal > 0) WaterTracker.progress(count, goal) else 0, false)
    views.setTextViewText(R.id.widget_updated, stamp)
    views.setOnClickPendingIntent(R.id.widget_root, open(context, "water", 11))
    val add =
        Intent(context, WaterWidgetActionReceiver::class.java)
            .setAction(WaterWidgetActionReceiver.ACTION_ADD)
    views.setOnClickPendingIntent(
        R.id.widget_add,
        PendingIntent.getBroadcast(
            context,
            14,
            add,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    manager.updateAppWidget(ids, views)
  }

  private fun updateFocus(
      context: Context,
      manager: AppWidgetManager,
      ids: IntArray,
      prefs: SharedPreferences,
      stamp: String,
  ) {
    val schedule = prefs.getBoolean("schedule_enabled", false)
    val manual = prefs.getBoolean("focus_now", false)
    val apps = prefs.getStringSet("blocked_apps", emptySet()).orEmpty()
    // The first true branch wins, so the order sets priority: without consent focus is off, with
    // focus_now on but the service not connected the text is "Service offline", and an empty app
    // set shows "No apps selected" even while focus_now is on.
    val status = when {
      !schedule && !manual || !prefs.getBoolean("accessibility_consent", false) -> "Focus is off"
      !FocusAccessibilityService.isConnected() -> "Service offline"
      apps.isEmpty() -> "No apps selected"
      manual -> "Blocking now"
      FocusSettings.active(prefs) -> "Focus active"
      else -> "Outside hours"
    }
    val views = RemoteViews(context.packageName, R.layout.widget_focus)
    views.setTextViewText(R.id.widget_value, status)
    // Bit 0 is Sunday, following DateFormatSymbols' weekday order after its empty first entry.
    val scheduleDays = prefs.getInt("schedule_days", FocusSettings.WEEKDAYS)
    // Other masks list the chosen days by bit, so 0b1000001 gives the short names for Sunday and
    // Saturday in the device locale.
    val days = when (scheduleDays) {
      FocusSettings.WEEKDAYS -> "Mon–Fri"
      0b1111111 -> "Every day"
      else -> DateFormatSymbols().shortWeekdays.toList().drop(1).filterIndexed { index, _ ->
        scheduleDays and (1 shl index) != 0
      }.joinToString(", ")
    }
    // Start and end are minutes after midnight; the defaults 480 and 1080 show as 8:00 and 18:00.
    val start = prefs.getInt("schedule_start", 8 * 60)
    val end = prefs.getInt("schedule_end", 18 * 60)
    val scheduleText = if (schedule) {
      "$days · ${clockTime(context, start)}–${clockTime(context, end)}${
          if (end < start) " next day" else ""}"
    } else "Schedule off"
    views.setTextViewText(
        R.id.widget_detail, "$scheduleText\n${apps.size} app${if (apps.size == 1) "" else "s"} selected")
    views.setTextViewText(R.id.widget_updated, stamp)
    views.setOnClickPendingIntent(R.id.widget_root, open(context, "focus", 12))
    manager.updateAppWidget(ids, views)
  }

  /**
   * Splits minutes after midnight into hour and minute, so 90 becomes 1:30, on today's date; only
   * the time is formatted.
   */
  internal fun clockTime(context: Context, minute: Int) = DateFormat.getTimeFormat(context).format(
      Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, minute / 60)
        set(Calendar.MINUTE, minute % 60)
      }.time)

  private fun updateUsage(
      context: Context,
      manager: AppWidgetManager,
      ids: IntArray,
      prefs: SharedPreferences,
      stamp: String,
  ) {
    val views = RemoteViews(context.packageName, R.layout.widget_usage)
    // These defaults stay on screen if reading usage throws one of the two caught exceptions
    // below.
    var value = "Usage unavailable"
    var detail = "Open meltaro and check usage access"
    if (!FocusAccessibilityService.hasUsageAccess(context)) {
      value = "Usage access off"
      detail = "Open meltaro to allow access"
    } else {
      try {
        val tracked = TrackedApps.selected(prefs)
        val installed = AppCatalog.installed(context, false).mapTo(HashSet()) {
          it.packageName
        }
        // Tracked apps that are no longer installed are dropped, so they add no time and are not
        // counted in the detail line.
        val selected = tracked.intersect(installed)
        val usage = UsageReader.today(context, selected)
        value = UsageMath.duration(usage.values.sum())
        detail =
            if (selected.isEmpty()) "Choose apps in meltaro"
            else "Across ${selected.size} selected app${if (selected.size == 1) "" else "s"}"
      } catch (error: SecurityException) {
        Log.w("meltaro", "Could not read usage for widget", error)
      } catch (error: IllegalStateException) {
        Log.w("meltaro", "Could not read usage for widget", error)
      }
    }
    views.setTextViewText(R.id.widget_value, value)
    views.setTextViewText(R.id.widget_detail, detail)
    views.setTextViewText(R.id.widget_updated, stamp)
    views.setOnClickPendingIntent(R.id.widget_root, open(context, "today", 13))
    manager.updateAppWidget(ids, views)
  }
}
