package ru.elmevio.task.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

object ReminderPermissions {
    fun channels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("reminders", "Напоминания", NotificationManager.IMPORTANCE_HIGH).apply { enableVibration(true) })
        manager.createNotificationChannel(NotificationChannel("requests", "Запросы по задачам", NotificationManager.IMPORTANCE_HIGH).apply { enableVibration(true) })
    }

    fun read(context: Context): ReminderPermissionState {
        // Channels are created first so the lookups below find them; re-creating an existing
        // channel keeps the importance the user set.
        channels(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        val notifications = NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        // A missing channel counts as enabled; only an explicitly silenced one is off.
        val reminders = manager.getNotificationChannel("reminders")?.importance != NotificationManager.IMPORTANCE_NONE
        val requests = manager.getNotificationChannel("requests")?.importance != NotificationManager.IMPORTANCE_NONE
        // Below API 31, exact alarms need no special access.
        val exact = Build.VERSION.SDK_INT < 31 || context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
        return ReminderPermissionState(notifications, reminders, requests, exact, Settings.canDrawOverlays(context))
    }

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("reminder_permission_choices", Context.MODE_PRIVATE)
    /**
     * Warnings stay on until the user turns them off.
     */
    fun warn(context: Context) = prefs(context).getBoolean("warn_disabled", true)
    fun offered(context: Context) = prefs(context).getBoolean("offered", false)
    fun requested(context: Context) = prefs(context).getBoolean("runtime_requested", false)

    fun markRequested(context: Context) {
        // commit() writes synchronously and returns false on failure; check turns a lost write
        // into an IllegalStateException.
        check(prefs(context).edit().putBoolean("runtime_requested", true).commit())
    }

    fun setWarn(context: Context, value: Boolean) {
        check(prefs(context).edit().putBoolean("warn_disabled", value).commit())
    }

    /**
     * Both keys go in one commit, so "offered" is never stored without the matching warn choice.
     */
    fun offered(context: Context, warn: Boolean) {
        check(prefs(context).edit()
            .putBoolean("offered", true)
            .putBoolean("warn_disabled", warn)
            .commit())
    }
}
