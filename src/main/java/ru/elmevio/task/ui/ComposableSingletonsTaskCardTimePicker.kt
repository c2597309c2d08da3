package ru.elmevio.task.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Emits nothing, so the slot stays blank but is still filled. The same holds for the next lambda.
 */
internal val `lambda$-779359410`: @Composable () -> Unit = @Composable {
  Unit
}

internal val `lambda$591380825`: @Composable () -> Unit = @Composable {
  Unit
}

internal val `lambda$-2079896191`: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }
internal val `lambda$700697116`: @Composable (RowScope.() -> Unit) = @Composable { Text("Без срока") }
