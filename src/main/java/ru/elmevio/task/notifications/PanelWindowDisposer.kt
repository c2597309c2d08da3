/*
 * Effect cleanup that, on dispose, calls runtime.panelWindow with this window id and false.
 */
package ru.elmevio.task.notifications

import androidx.compose.runtime.DisposableEffectResult

internal class PanelWindowDisposer(
    private val runtime: NotificationRuntime,
    private val windowId: String,
) : DisposableEffectResult {
    override fun dispose() {
        runtime.panelWindow(windowId, false)
    }
}
