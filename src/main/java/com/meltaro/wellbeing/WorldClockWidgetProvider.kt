/*
 * Renders a two-city clock into every instance of this home-screen widget and keeps it current
 * with a one-minute alarm chain run through WorldClocks. Enable, update, boot, package-replace and
 * tick broadcasts all either re-arm that alarm, render through update, or both. update picks a
 * layout from the reported width, reads the theme and each widget's city choices from the
 * "wellbeing" preferences, and pushes one RemoteViews per widget. Each tick renders and then
 * re-arms itself, and the chain stops once no widget ids remain or the last widget is disabled.
 * The per-widget keys "clock_<id>_<slot>" are read by WorldClocks.city and removed here on delete.
 */
package com.meltaro.wellbeing

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

// Home-screen world clock showing two cities. One provider, two layouts — picked per widget
// from the minimum width the launcher reports.
class WorldClockWidgetProvider : AppWidgetProvider() {

    /**
     * The first placed instance only starts the tick chain; the first render comes from onUpdate.
     */
    override fun onEnabled(context: Context) = WorldClocks.scheduleNextMinute(context)

    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray
    ) {
        // Renders each requested id, then re-arms the alarm; every call builds the same
        // PendingIntent, so repeated calls replace the pending alarm rather than adding another.
        ids.forEach { update(context, manager, it) }
        WorldClocks.scheduleNextMinute(context)
    }

    // Re-render when the launcher resizes the widget.
    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        widgetId: Int,
        options: Bundle
    ) = update(context, manager, widgetId)

    /**
     * Drops both slot keys of each deleted widget so its city choices do not linger; the shared
     * "theme" key is kept.
     */
    override fun onDeleted(context: Context, ids: IntArray) {
        val edit = context.getSharedPreferences("wellbeing", Context.MODE_PRIVATE).edit()
        ids.forEach {
            edit.remove("clock_${it}_0").remove("clock_${it}_1")
        }
        edit.apply()
    }

    /**
     * Fires when the last instance is removed and cancels the pending tick, which matches because
     * tickIntent rebuilds the same PendingIntent.
     */
    override fun onDisabled(context: Context) = WorldClocks.cancelTick(context)

    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches the standard widget broadcasts to the callbacks above, so the
        // when below only handles the extra actions.
        super.onReceive(context, intent)
        when (intent.action) {
            // Pending alarms do not survive a reboot or an app update, so restart the minute tick.
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED ->
                WorldClocks.scheduleNextMinute(context)

            // Re-reads the live id list instead of trusting the alarm, so widgets added or removed
            // since the last tick are handled.
            WorldClocks.ACTION_TICK -> {
                val manager = AppWidgetManager.getInstance(context)
                val ids = manager.getAppWidgetIds(
                    ComponentName(context, WorldClockWidgetProvider::class.java)
                )
                // No widget exists anymore: the chain dies here rather than rescheduling
                // itself forever.
                if (ids.isEmpty()) return

                ids.forEach { update(context, manager, it) }
                WorldClocks.scheduleNextMinute(context)
            }
        }
    }

    companion object {
        /**
         * Each array maps slot 0 or 1 to that slot's view id in both layouts, so the loop in
         * update indexes them by slot.
         */
        private val LABEL = intArrayOf(R.id.clock_label_a, R.id.clock_label_b)
        private val SUB = intArrayOf(R.id.clock_sub_a, R.id.clock_sub_b)
        private val TIME = intArrayOf(R.id.clock_a, R.id.clock_b)
        private val AMPM = intArrayOf(R.id.clock_ampm_a, R.id.clock_ampm_b)

        /**
         * Holds a background drawable plus primary and secondary text colours; any name other than
         * the three matched ones, including null and the default "dark", gets the default
         * background.
         */
        private class Theme(val background: Int, val primary: Int, val secondary: Int) {
            companion object {
                fun of(name: String?): Theme = when (name) {
                    "amoled" -> Theme(
                        R.drawable.widget_clock_background_amoled,
                        Color.WHITE,
                        0xFF8E8E93.toInt()
                    )
                    "light" -> Theme(
                        R.drawable.widget_clock_background_light,
                        Color.BLACK,
                        0xFF6E6E73.toInt()
                    )
                    "forest" -> Theme(
                        R.drawable.widget_clock_background_forest,
                        Color.WHITE,
                        0xFF9DB5A8.toInt()
                    )
                    else -> Theme(
                        R.drawable.widget_clock_background,
                        Color.WHITE,
                        0xFF8E8E93.toInt()
                    )
                }
            }
        }

        // Minimum reported width (dp) from which the side-by-side layout is used.
        private const val WIDE_MIN_DP = 150

        /**
         * Re-renders every instance without touching the alarm, so the next tick still arrives on
         * its existing schedule.
         */
        fun refreshAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            manager.getAppWidgetIds(
                ComponentName(context, WorldClockWidgetProvider::class.java)
            ).forEach { update(context, manager, it) }
        }

        /**
         * Builds the whole RemoteViews from scratch on each call and replaces the widget's
         * previous views with it.
         */
        fun update(
            context: Context,
            manager: AppWidgetManager,
            widgetId: Int
        ) {
            val widgetOptions = manager.getAppWidgetOptions(widgetId)
            // Without a reported width the fallback of 110 selects the stacked layout.
            val minWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110)
            val wide = minWidth >= WIDE_MIN_DP
            val views = RemoteViews(
                context.packageName,
                if (wide) R.layout.widget_clock_side else R.layout.widget_clock_stacked
            )
            val prefs = context.getSharedPreferences("wellbeing", Context.MODE_PRIVATE)
            val theme = Theme.of(prefs.getString("theme", "dark"))
            val is24Hours = DateFormat.is24HourFormat(context)

            // Side-by-side layout: time text scales with the column width and the usable height,
            // within 28..52sp. The stacked layout uses a fixed size.
            val maxHeight = widgetOptions
                .getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110)
                .coerceAtLeast(110)
            // Example: minWidth 250 and maxHeight 180 give columnWidth 99 and heightLimit
            // round(106/1.2) = 88; round(99/2.4) = 41, so min(41, 88) = 41sp. At minWidth 150,
            // round(49/2.4) = 20 is raised to 28.
            val columnWidth = (minWidth - 52) / 2
            val heightLimit = Math.round((maxHeight - 74) / 1.2f)
            val textSize = if (wide) {
                minOf(Math.round(columnWidth / 2.4f), heightLimit).coerceIn(28, 52)
            } else {
                24
            }

            // The device's default zone; offsets and the "Local" label are measured against it.
            val here = ZonedDateTime.now()
            for (slot in 0 until 2) {
                val city = WorldClocks.city(prefs, widgetId, slot)
                val time = WorldClocks.now(city[1])
                // Keeps the part before the first comma: "Frankfurt am Main, Germany" shows
                // "Frankfurt am Main", while "Singapore" has no comma and stays whole.
                views.setTextViewText(LABEL[slot], city[0].substringBefore(","))
                // The wide layout shows date plus offset, the stacked one only the offset.
                views.setTextViewText(SUB[slot], if (wide) dateLine(time, here) else offset(time, here))
                // 24-hour mode shows HH:MM and hides the AM/PM marker; 12-hour mode shows it.
                if (is24Hours) {
                    views.setTextViewText(TIME[slot], WorldClocks.clockText(time))
                    views.setViewVisibility(AMPM[slot], View.GONE)
                } else {
                    // Maps hour 0 to 12 and 13 to 1, so midnight reads 12:xx AM.
                    val hour12 = (time.hour % 12).let { if (it == 0) 12 else it }
                    views.setTextViewText(TIME[slot], String.format(Locale.US, "%d:%02d", hour12, time.minute))
                    views.setTextViewText(AMPM[slot], if (time.hour < 12) "AM" else "PM")
                    views.setViewVisibility(AMPM[slot], View.VISIBLE)

                    // The marker is 30% of the time size in the wide layout, e.g. 41sp gives
                    // 12.3sp.
                    views.setTextViewTextSize(AMPM[slot], TypedValue.COMPLEX_UNIT_SP, if (wide) textSize * 0.30f else 10f)
                }
                views.setTextViewTextSize(TIME[slot], TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())
                views.setTextColor(LABEL[slot], theme.primary)
                views.setTextColor(TIME[slot], theme.primary)
                views.setTextColor(SUB[slot], theme.secondary)
                views.setTextColor(AMPM[slot], theme.secondary)
            }
            views.setTextColor(R.id.clock_footer, theme.secondary)
            // Sets the background through a named method call, since RemoteViews has no direct
            // background setter.
            views.setInt(R.id.clock_root, "setBackgroundResource", theme.background)
            manager.updateAppWidget(widgetId, views)
        }

        /**
         * Shows "Local" whenever the current offsets match, even for a different zone, e.g. Paris
         * while the device is on Berlin time.
         */
        private fun dateLine(city: ZonedDateTime, here: ZonedDateTime): String =
            city.format(DateTimeFormatter.ofPattern("d MMM", Locale.getDefault())) +
                "  " + if (city.offset.totalSeconds == here.offset.totalSeconds) "Local" else offset(city, here)

        /**
         * Example: Kolkata (+5:30) against Berlin in winter (+1) gives 16200 s, h=4, m=30, "+4:30
         * hrs"; New York (-5) gives -21600 s, "-6 hrs"; a 3600 s gap gives "+1 hr".
         */
        private fun offset(city: ZonedDateTime, here: ZonedDateTime): String {
            val diff = city.offset.totalSeconds - here.offset.totalSeconds
            val sign = if (diff < 0) "-" else "+"
            val absDiff = abs(diff); val h = absDiff / 3600; val m = absDiff % 3600 / 60
            return when {
                diff == 0 -> "+0 hrs"
                m == 0 -> "$sign$h" + if (h == 1) " hr" else " hrs"
                else -> String.format(Locale.US, "%s%d:%02d hrs", sign, h, m)
            }
        }
    }
}
