/*
 * Ties shake detection to Compose and the lifecycle. A ShakeListener is registered on the default
 * accelerometer only while enabled is true and the owner is resumed, and every lifecycle event
 * re-checks this. Changing enabled, the owner or the context restarts the effect, and disposal
 * removes the observer and unregisters the listener. rememberUpdatedState passes a new onShake to
 * the running listener without registering again.
 */
package ru.elmevio.task.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
internal fun TaskArchiveShake(
    enabled: Boolean,
    onShake: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentOnShake = rememberUpdatedState(onShake)
    DisposableEffect(enabled, lifecycleOwner, context) {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // One listener per effect, so its throttle timestamp restarts at 0 whenever a key changes.
        val listener = ShakeListener(
            onShakeState = currentOnShake,
        )

        fun refresh() {
            // Unregistering first means a pause or disable leaves nothing registered, and a later
            // resume registers afresh.
            sensorManager.unregisterListener(listener)
            val isResumed = lifecycleOwner.lifecycle.currentState
                .isAtLeast(Lifecycle.State.RESUMED)
            // A device without an accelerometer gets null here, so the callback never fires.
            if (enabled && sensor != null && isResumed) {
                sensorManager.registerListener(
                    listener,
                    sensor,
                    SensorManager.SENSOR_DELAY_UI,
                )
            }
        }
        val observer = LifecycleEventObserver { _, _ -> refresh() }
        lifecycleOwner.lifecycle.addObserver(observer)
        refresh()
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            sensorManager.unregisterListener(listener)
        }
    }
}
