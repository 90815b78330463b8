/*
 * Handles the water widget's add button: logs one glass for today, clears the reminder and
 * redraws the widgets.
 */
package com.meltaro.wellbeing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WaterWidgetActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_ADD) return
        WaterStore.add(context.getSharedPreferences("wellbeing", Context.MODE_PRIVATE))
        WaterReminders.dismissNotification(context)
        WellbeingWidgets.refresh(context, goAsync())
    }

    companion object {
        const val ACTION_ADD = "com.meltaro.wellbeing.WIDGET_ADD_WATER"
    }
}
