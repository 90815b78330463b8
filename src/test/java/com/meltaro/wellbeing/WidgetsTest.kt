package com.meltaro.wellbeing

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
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
        val value = { widgets.getViewFor(id).findViewById<TextView>(R.id.widget_value)!!.text.toString() }
        settle { value() == "2 / 8" }
        WaterWidgetActionReceiver().onReceive(context, Intent("com.meltaro.wellbeing.WIDGET_ADD_WATER"))
        settle { value() == "3 / 8" }
        assertEquals("3 / 8", value())
        assertEquals(3, WaterStore.count(prefs, WaterStore.today()))
    }
}
