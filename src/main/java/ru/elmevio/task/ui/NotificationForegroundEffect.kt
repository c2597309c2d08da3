package ru.elmevio.task.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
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
        notifications.setForeground(false)
    }
}
