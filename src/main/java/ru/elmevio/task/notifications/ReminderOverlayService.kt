/*
 * Opens ReminderActivity automatically, but only when overlays are allowed, the keyguard is not
 * locked and the runtime's panel is non-empty. The runtime's binding and an automatic flag go
 * along as extras.
 */
package ru.elmevio.task.notifications

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings

object ReminderOverlayService {
    fun offer(context: Context) {
        if (!Settings.canDrawOverlays(context)) return
        if (context.getSystemService(KeyguardManager::class.java).isKeyguardLocked) return
        val runtime = NotificationRuntime.get(context)
        if (runtime.state.value.panel.isEmpty()) return
        runCatching {
            // NEW_TASK lets a non-Activity context start it, and SINGLE_TOP reuses an instance
            // already on top. Any failure to start is swallowed.
            context.startActivity(Intent(context, ReminderActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK,
            ).putExtra("binding", runtime.state.value.binding)
                .putExtra("automatic", true))
        }
    }
}
