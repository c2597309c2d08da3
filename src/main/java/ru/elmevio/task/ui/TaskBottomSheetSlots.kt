/*
 * Composable slot that accepts padding and draws nothing, for an empty sheet.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

internal val emptySheetContent: @Composable (PaddingValues) -> Unit = @Composable { paddingValues: PaddingValues ->
  Unit
}
