/*
 * On process start, begins diagnostics observation with failures swallowed, then runs reminder
 * channel setup and a push bridge refresh.
 */
package ru.elmevio.task.notifications

import android.app.Application

class NotificationApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        runCatching {
            NotificationDiagnostics.get(this).observe()
        }
        ReminderPermissions.channels(this)
        PushBridge.refresh(this)
    }
}
