package ru.elmevio.task.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

/**
 * Ignores the given padding and emits nothing.
 */
internal val `lambda$-1245721027`: @Composable (PaddingValues) -> Unit = @Composable { paddingValues: PaddingValues ->
  Unit
}
