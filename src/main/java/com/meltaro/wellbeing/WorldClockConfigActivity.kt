/*
 * Configures a world clock widget as it is placed: the activity reads the widget id from its
 * launching intent, shows two city spinners preset from stored choices and saves the picks under
 * keys built from that id. Saving redraws that widget, schedules the next minute update and
 * returns the id with RESULT_OK. Any exit before that leaves RESULT_CANCELED, so the host drops
 * the widget.
 */
package com.meltaro.wellbeing

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

class WorldClockConfigActivity : Activity() {
  private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
  private lateinit var spinners: Array<Spinner>

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Set first so that backing out or finishing early counts as a cancelled placement.
    setResult(RESULT_CANCELED)
    widgetId = intent.getIntExtra(
        AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      finish()
      return
    }

    val prefs = getSharedPreferences("wellbeing", Context.MODE_PRIVATE)
    // Each city entry's first element is the display name used by the spinners and stored on save.
    val names = WorldClocks.CITIES.map { it[0] }.toTypedArray()
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(20), dp(20), dp(20), dp(20))
    }
    root.addView(
        TextView(this).apply {
          setText(R.string.clock_config_title)
          textSize = 20f
          setPadding(0, 0, 0, dp(12))
        })

    // Slot 0 and slot 1 each add a label and then a spinner to the layout, so the screen order
    // follows the array order.
    spinners = Array(2) { slot ->
      root.addView(
          TextView(this).apply {
            setText(if (slot == 0) R.string.clock_city_first else R.string.clock_city_second)
            setPadding(0, dp(12), 0, dp(4))
          })
      Spinner(this).apply {
        adapter = ArrayAdapter(
            this@WorldClockConfigActivity,
            android.R.layout.simple_spinner_dropdown_item,
            names)
        val selected = WorldClocks.city(prefs, widgetId, slot)[0]
        // Names are compared, so with duplicate names the last matching entry is selected; with no
        // match the spinner keeps its first item.
        WorldClocks.CITIES.indices.lastOrNull { WorldClocks.CITIES[it][0] == selected }?.let {
          setSelection(it)
        }
        root.addView(this)
      }
    }

    root.addView(
        Button(this).apply {
          setText(R.string.clock_config_save)
          gravity = Gravity.CENTER
          setOnClickListener { save() }
        },
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(20) })

    setContentView(root)
  }

  private fun save() {
    val first = WorldClocks.CITIES[spinners[0].selectedItemPosition][0]
    val second = WorldClocks.CITIES[spinners[1].selectedItemPosition][0]
    // apply updates the in-memory preferences at once, so the widget update below in the same
    // process can read the new cities.
    getSharedPreferences("wellbeing", Context.MODE_PRIVATE).edit()
        .putString("clock_${widgetId}_0", first)
        .putString("clock_${widgetId}_1", second)
        .apply()
    val manager = AppWidgetManager.getInstance(this)
    WorldClockWidgetProvider.update(this, manager, widgetId)
    WorldClocks.scheduleNextMinute(this)
    val result = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
    setResult(RESULT_OK, result)
    finish()
  }

  /**
   * Converts density-independent pixels to pixels, so at density 2.0 dp(20) is 40.
   */
  private fun dp(value: Int) = Math.round(value * resources.displayMetrics.density)
}
