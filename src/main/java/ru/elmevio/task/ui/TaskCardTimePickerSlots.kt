/*
 * Top-level slot lambdas for time pickers: two blank ones and two button texts, each created once
 * and shared by all callers.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Emits nothing, so the slot stays blank but is still filled. The same holds for the next lambda.
 */
internal val emptyTimePickerSlot: @Composable () -> Unit = @Composable {
  // The Unit expression is only the lambda's result, so nothing is emitted.
  Unit
}

internal val emptyTimePickerSlotSecond: @Composable () -> Unit = @Composable {
  Unit
}

/**
 * The parentheses make RowScope the receiver of the composable type, so these fit button content.
 */
internal val timePickerCancelButton: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }
internal val timePickerNoDeadlineButton: @Composable (RowScope.() -> Unit) = @Composable { Text("Без срока") }
