package ru.elmevio.task.ui

import androidx.compose.runtime.Composer

/** Passes the captured header state and callbacks on to [taskSectionHeader] with the current composer. */
class TaskSectionHeaderLambda(
    private val selected: Boolean,
    private val onPrimary: () -> Unit,
    private val onSecondary: () -> Unit,
    private val onTertiary: () -> Unit,
    private val onQuaternary: () -> Unit,
    private val onQuinary: () -> Unit,
    private val onSenary: () -> Unit,
    private val onSeptenary: () -> Unit,
    private val onOctonary: () -> Unit,
    private val label: String,
    private val onNonary: () -> Unit,
    private val width: Int,
    private val height: Int,
    private val padding: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(p1: Composer, p2: Int) {
        // Nine () -> Unit callbacks and the Ints width, height and padding are passed by position.
        // A swap compiles but wires the wrong handler or size. p1 and p2 go last, unchanged.
        taskSectionHeader(
            selected,
            onPrimary,
            onSecondary,
            onTertiary,
            onQuaternary,
            onQuinary,
            onSenary,
            onSeptenary,
            onOctonary,
            label,
            onNonary,
            width,
            height,
            padding,
            p1,
            p2
        )
    }
}
