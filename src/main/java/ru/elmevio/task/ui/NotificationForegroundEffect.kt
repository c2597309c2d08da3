package ru.elmevio.task.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import ru.elmevio.task.notifications.NotificationRuntime

private class NotificationForegroundEffect(
    private val owner: LifecycleResumePauseEffectScope,
    private val notifications: NotificationRuntime,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs on pause and on dispose, so foreground mode is switched off even when the screen is
     * removed.
     */
    override fun runPauseOrOnDisposeEffect() {
        notifications.foreground = false
    }
}

// Marks the app as in front while the screen that composes this is resumed, so a due reminder is shown in the
// app's own sheet instead of opening the reminder window over it.
@Composable
fun NotificationForeground(runtime: NotificationRuntime) {
    LifecycleResumeEffect(runtime) {
        runtime.foreground = true
        NotificationForegroundEffect(this, runtime)
    }
}
