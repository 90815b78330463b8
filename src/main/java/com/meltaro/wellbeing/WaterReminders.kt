/*
 * Manages the water-reminder notification channel, the single wake-up alarm that drives
 * WaterReminderReceiver, and the status text for the next break. schedule sets the alarm for the
 * next slot from WaterReminderSchedule and stores that time in the broadcast intent. The receiver
 * later checks that stored time through shouldNotify before it posts anything. Goals outside 1 to
 * MAX_GOAL cancel the alarm instead, and the availability, quiet-hours and sound checks report
 * whether a posted reminder would be shown or heard.
 */
package com.meltaro.wellbeing

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.os.Build
import android.provider.Settings
import android.text.format.DateFormat
import java.util.Calendar
import java.util.Date

internal object WaterReminders {
    const val CHANNEL = "water_reminders_sound"
    const val NOTIFICATION_ID = 1
    const val ACTION = "com.meltaro.wellbeing.WATER_REMINDER"

    const val LEGACY_CHANNEL = "water_reminders"
    private const val EXTRA_SCHEDULED_AT = "scheduled_at"

    /**
     * Creating a channel that already exists keeps the user's changes to its sound and importance,
     * and the old channel id is removed on every call.
     */
    fun createChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        val channel = NotificationChannel(
            CHANNEL,
            "Water reminders",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Optional reminders to drink water."
            setSound(
                Settings.System.DEFAULT_NOTIFICATION_URI,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }
        manager.createNotificationChannel(channel)
        manager.deleteNotificationChannel(LEGACY_CHANNEL)
    }

    fun soundConfigured(context: Context): Boolean {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        val channel = manager.getNotificationChannel(CHANNEL)
        // True only if the channel exists, still has a sound and hasn't been lowered below default
        // importance.
        return channel != null &&
            channel.sound != null &&
            channel.importance >= NotificationManager.IMPORTANCE_DEFAULT
    }

    fun notificationsAvailable(context: Context): Boolean {
        // From API 33, posting needs the runtime POST_NOTIFICATIONS grant; before that, only the
        // app-wide switch and the channel's importance decide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        val channel = manager.getNotificationChannel(CHANNEL)
        return manager.areNotificationsEnabled() &&
            channel != null &&
            channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun schedule(context: Context) {
        val prefs = context.getSharedPreferences("wellbeing", Context.MODE_PRIVATE)
        val goal = WaterStore.goal(prefs)
        if (goal !in 1..WaterReminderSchedule.MAX_GOAL) {
            cancel(context)
            return
        }

        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val nextTime = WaterReminderSchedule.next(Calendar.getInstance(), goal)
        // set replaces any earlier alarm because pendingIntent always builds a matching intent
        // with request code 0. Extras are not part of that match, and FLAG_UPDATE_CURRENT writes
        // the new time into the extra.
        manager.set(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent(context, nextTime))
    }

    fun shouldNotify(intent: Intent): Boolean {
        // A missing extra reads as 0, which WaterReminderSchedule.shouldNotify treats as not due.
        val scheduledAt = intent.getLongExtra(EXTRA_SCHEDULED_AT, 0L)
        return WaterReminderSchedule.shouldNotify(scheduledAt, Calendar.getInstance())
    }

    fun isQuietNow(context: Context): Boolean {
        val prefs = context.getSharedPreferences("wellbeing", Context.MODE_PRIVATE)
        val now = Calendar.getInstance()
        // Values are minutes since midnight; the defaults give quiet hours from 22:00 to 07:00
        // when none are saved.
        return WaterReminderSchedule.isQuiet(
            enabled = prefs.getBoolean("water_quiet_enabled", false),
            start = prefs.getInt("water_quiet_start", 22 * 60),
            end = prefs.getInt("water_quiet_end", 7 * 60),
            minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        )
    }

    fun nextBreakText(context: Context, prefs: SharedPreferences, now: Calendar): String {
        val goal = WaterStore.goal(prefs)
        if (goal !in 1..WaterReminderSchedule.MAX_GOAL) return "Set a goal to see water breaks"
        if (!prefs.getBoolean("water_reminders", false)) return "Water reminders are off"

        val logged = WaterStore.count(prefs, WaterStore.today())
        // Being behind takes priority over showing the next slot.
        if (WaterReminderSchedule.isBehind(goal, logged, now)) return "Drink now, you're behind today"

        val nextTime = WaterReminderSchedule.next(now, goal)
        return "Next drink " +
            DateFormat.getTimeFormat(context).format(Date(nextTime)) +
            " · " + WaterReminderSchedule.untilText(nextTime - now.timeInMillis)
    }

    fun cancel(context: Context) {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The 0 extra doesn't matter, because cancel matches on the action, component and request
        // code, which equal those of the scheduled alarm.
        manager.cancel(pendingIntent(context, 0L))
    }

    fun dismissNotification(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        manager.cancel(NOTIFICATION_ID)
    }

    /**
     * Every alarm shares request code 0, so at most one reminder alarm is pending.
     */
    private fun pendingIntent(context: Context, scheduledAt: Long): PendingIntent {
        val intent = Intent(context, WaterReminderReceiver::class.java)
            .setAction(ACTION)
            .putExtra(EXTRA_SCHEDULED_AT, scheduledAt)
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
