/*
 * Declares the accept and retry button labels of a task acceptance request as stored row-scoped
 * composable lambdas, created once and reused.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope labels for Row-based content slots. The text is fixed and does not change with locale.
 */
internal val acceptanceAcceptButton: @Composable (RowScope.() -> Unit) = @Composable { Text("Принять") }
internal val acceptanceRetryButton: @Composable (RowScope.() -> Unit) = @Composable { Text("Повторить") }
