/*
 * Handles the water-reminder alarm and the system broadcasts that require re-arming it, and does
 * nothing unless reminders are on in the wellbeing preferences. System events recreate the channel
 * and schedule the alarm again. The reminder action re-arms the next alarm first. It then posts a
 * notification only if the alarm fired on time, notifications are allowed, it isn't quiet hours
 * and today's logged glasses trail the schedule.
 */
package com.meltaro.wellbeing

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.Calendar

class WaterReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = context.getSharedPreferences("wellbeing", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("water_reminders", false)) return

        when (intent.action) {
            // Alarms don't survive a reboot or app update, and wall-clock or time-zone changes
            // move the next slot, so each of these reschedules.
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED -> {
                WaterReminders.createChannel(context)
                WaterReminders.schedule(context)
            }
            WaterReminders.ACTION -> {
                val shouldNotify = WaterReminders.shouldNotify(intent)
                // Rescheduling comes before any early return, so the chain of alarms continues
                // even when this one stays silent.
                WaterReminders.schedule(context)
                WaterReminders.createChannel(context)
                if (!shouldNotify ||
                    !WaterReminders.notificationsAvailable(context) ||
                    WaterReminders.isQuietNow(context)
                ) {
                    return
                }

                val goal = WaterStore.goal(prefs)
                if (goal !in 1..WaterReminderSchedule.MAX_GOAL) return
                val logged = WaterStore.count(prefs, WaterStore.today())
                if (!WaterReminderSchedule.isBehind(goal, logged, Calendar.getInstance())) return

                val open = Intent(context, MainActivity::class.java)
                    .putExtra("open_tab", "water")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // Request code NOTIFICATION_ID with FLAG_UPDATE_CURRENT reuses one PendingIntent,
                // and the flags bring an existing MainActivity forward on the water tab.
                val pendingOpen = PendingIntent.getActivity(
                    context,
                    WaterReminders.NOTIFICATION_ID,
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val notification = Notification.Builder(context, WaterReminders.CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("A moment for water")
                    .setContentText("$logged of $goal glasses logged today. Time for some water.")
                    .setContentIntent(pendingOpen)
                    .setAutoCancel(true)
                    .build()
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager
                manager.notify(WaterReminders.NOTIFICATION_ID, notification)
            }
        }
    }
}
