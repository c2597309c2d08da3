/*
 * Turns accelerometer events into a throttled shake callback. Each reading's magnitude is measured
 * in units of gravity, and the callback held in a Compose State fires at most once per two
 * seconds.
 */
package ru.elmevio.task.ui

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import androidx.compose.runtime.State
import kotlin.math.sqrt

internal class ShakeListener(
    private val onShakeState: State<() -> Unit>,
) : SensorEventListener {
    private var lastShakeMillis = 0L

    override fun onSensorChanged(event: SensorEvent) {
        // The vector length is divided by standard gravity, so (0, 0, 9.81) at rest gives about
        // 1.0, well below the 2.7 threshold.
        val acceleration = event.values.take(3).sumOf { (it * it).toDouble() }
            .let(::sqrt) / SensorManager.GRAVITY_EARTH
        val now = SystemClock.elapsedRealtime()
        if (acceleration > 2.7 && now - lastShakeMillis > 2_000) {
            lastShakeMillis = now
            onShakeState.value.invoke()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
