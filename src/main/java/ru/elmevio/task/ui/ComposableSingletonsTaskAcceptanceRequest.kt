package ru.elmevio.task.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope labels for Row-based content slots. The text is fixed and does not change with locale.
 */
internal val `lambda$2050628640`: @Composable (RowScope.() -> Unit) = @Composable { Text("Принять") }
internal val `lambda$639453968`: @Composable (RowScope.() -> Unit) = @Composable { Text("Повторить") }
