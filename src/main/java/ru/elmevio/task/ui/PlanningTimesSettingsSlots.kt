/*
 * Defines four ready-made composable text labels for the planning-times controls. Three take a
 * RowScope receiver, which RowScope content slots require, and the discard label is plain () ->
 * Unit content.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.elmevio.task.R

/**
 * Only this label and the discard one go through stringResource and follow the app locale; the
 * rest show fixed text.
 */
internal val planningTimesReloadLabel: @Composable (RowScope.() -> Unit) = @Composable { Text(stringResource(R.string.planning_times_reload)) }
internal val planningTimesLoadLabel: @Composable (RowScope.() -> Unit) = @Composable { Text("Загрузить") }
internal val planningTimesCancelLabel: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }
/**
 * Without a RowScope receiver, this label fits slots that take () -> Unit content but not RowScope
 * ones.
 */
internal val planningTimesDiscardLabel: @Composable (() -> Unit) = @Composable { Text(stringResource(R.string.planning_times_discard)) }
