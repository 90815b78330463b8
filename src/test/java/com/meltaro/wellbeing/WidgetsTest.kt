package com.meltaro.wellbeing

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("wellbeing", Context.MODE_PRIVATE)
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))

    @Test
    fun waterWidgetAddButtonLogsAGlassAndRedraws() {
        prefs.edit().putInt("water_goal", 8).putInt("water_${WaterStore.today()}", 2).apply()
        val id = widgets.createWidget(WaterWidgetProvider::class.java, R.layout.widget_water)
        val value = { widgetText(context, id, R.id.widget_value) }
        settle { value() == "2 / 8" }
        WaterWidgetActionReceiver().onReceive(context, Intent("com.meltaro.wellbeing.WIDGET_ADD_WATER"))
        settle { value() == "3 / 8" }
        assertEquals("3 / 8", value())
        assertEquals(3, WaterStore.count(prefs, WaterStore.today()))
    }

    @Test
    fun focusWidgetShowsTheServiceGoingOnline() {
        installApp(context, "com.example.chat", "Chat")
        prefs.edit().putBoolean("accessibility_consent", true).putBoolean("focus_now", true)
            .putStringSet("blocked_apps", setOf("com.example.chat")).apply()
        val id = widgets.createWidget(FocusWidgetProvider::class.java, R.layout.widget_focus)
        val view = { res: Int -> widgetText(context, id, res) }
        settle { view(R.id.widget_value) == "Service offline" }
        assertEquals("Service offline", view(R.id.widget_value))
        assertTrue(view(R.id.widget_detail).endsWith("1 app selected"))
        val service = connectFocusService()
        settle { view(R.id.widget_value) == "Blocking now" }
        assertEquals("Blocking now", view(R.id.widget_value))
        prefs.edit().putBoolean("accessibility_consent", false).apply()
        WellbeingWidgets.refresh(context)
        settle { view(R.id.widget_value) == "Focus is off" }
        assertEquals("Focus is off", view(R.id.widget_value))
        service.onDestroy()
    }

    @Test
    fun usageWidgetShowsTodaysTimeOrAsksForAccess() {
        usageAccess(context, false)
        val id = widgets.createWidget(UsageWidgetProvider::class.java, R.layout.widget_usage)
        val value = { widgetText(context, id, R.id.widget_value) }
        settle { value() == "Usage access off" }
        assertEquals("Usage access off", value())
        installApp(context, "com.example.chat", "Chat")
        prefs.edit().putStringSet("apps", setOf("com.example.chat")).apply()
        usageAccess(context, true)
        val now = System.currentTimeMillis()
        val usage = shadowOf(context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        usage.addEvent("com.example.chat", now - 20 * 60_000L, UsageEvents.Event.ACTIVITY_RESUMED)
        WellbeingWidgets.refresh(context)
        settle { value() != "Usage access off" }
        assertEquals(UsageMath.duration(20 * 60_000L), value())
    }

    @Test
    fun worldClockWidgetShowsEachSlotsCity() {
        val id = widgets.createWidget(WorldClockWidgetProvider::class.java, R.layout.widget_clock_stacked)
        prefs.edit().putString("clock_${id}_0", "Frankfurt am Main, Germany").apply()
        WorldClockWidgetProvider().onReceive(context, Intent(WorldClocks.ACTION_TICK))
        val label = { res: Int -> widgetText(context, id, res) }
        assertEquals("Frankfurt am Main", label(R.id.clock_label_a))
        assertEquals("Berlin", label(R.id.clock_label_b))
    }
}
