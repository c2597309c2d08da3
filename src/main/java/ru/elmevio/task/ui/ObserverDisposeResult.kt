/*
 * Detaches a lifecycle observer from its owner when the Compose effect that registered it leaves
 * composition.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposeResult(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this the observer would stay attached to the owner's lifecycle after the effect
        // is gone.
        owner.lifecycle.removeObserver(observer)
    }
}
