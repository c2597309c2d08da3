/*
 * Routes broadcasts to the notification runtime once the user is unlocked. Tray actions read
 * binding, generation and version extras; missing strings become empty and a missing version
 * becomes -1. Unlock and package-replaced broadcasts first refresh the push bridge, then reach the
 * default branch, which ticks the runtime and requests a sync.
 */
package ru.elmevio.task.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.UserManager

class NotificationAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Returning early here means neither the push refresh nor any runtime call happens while
        // the user is locked.
        if (context.getSystemService(UserManager::class.java).isUserUnlocked.not()) return
        if (
            intent.action == Intent.ACTION_USER_UNLOCKED ||
            intent.action == Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            PushBridge.refresh(context)
        }
        val runtime = NotificationRuntime.get(context)
        when (intent.action) {
            "authorize_direct" -> runtime.approveFromTray(
                intent.getStringExtra("binding").orEmpty(),
                intent.getStringExtra("generation").orEmpty(),
                intent.getLongExtra("version", -1L),
            )

            "complete_direct" -> runtime.completeFromTray(
                intent.getStringExtra("binding").orEmpty(),
                intent.getStringExtra("generation").orEmpty(),
                intent.getLongExtra("version", -1L),
            )

            "acceptance_direct" -> runtime.acceptanceFromTray(
                intent.getStringExtra("binding").orEmpty(),
                intent.getStringExtra("generation").orEmpty(),
                intent.getLongExtra("version", -1L),
                intent.getStringExtra("mode").orEmpty(),
            )

            "dismiss" -> runtime.dismiss(
                intent.getStringExtra("generation").orEmpty(),
                intent.getStringExtra("binding").orEmpty(),
            )

            "ru.elmevio.task.REMINDER" -> runtime.alarmReceived()
            else -> {
                runtime.tick()
                runtime.requestSync()
            }
        }
    }
}
