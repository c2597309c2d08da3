package ru.elmevio.task.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached composable lambdas passed as content slots.
 */
internal object TaskDueEditorSlots {
    /**
     * The RowScope receiver lets this label fill a row-content slot.
     */
    internal val `repeatLabelLambda`: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }
}
