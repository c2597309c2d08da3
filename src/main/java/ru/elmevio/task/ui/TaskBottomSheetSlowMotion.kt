package ru.elmevio.task.ui

import androidx.compose.ui.MotionDurationScale

// Plays sheet animations 1.5 times slower than the system motion scale.
internal class TaskBottomSheetSlowMotion(
    private val systemMotion: MotionDurationScale?,
) : MotionDurationScale {
    /**
     * Example: a scale of 1 gives 1.5, no scale gives 1.5, and 0 (animations off) stays 0.
     */
    override val scaleFactor: Float
        get() = (systemMotion?.scaleFactor ?: 1f) * 1.5f
}
