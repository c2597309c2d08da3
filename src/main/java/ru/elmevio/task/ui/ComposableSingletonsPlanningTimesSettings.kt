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
internal val `lambda$796314983`: @Composable (RowScope.() -> Unit) = @Composable { Text(stringResource(R.string.planning_times_reload)) }
internal val `lambda$-1174223036`: @Composable (RowScope.() -> Unit) = @Composable { Text("Загрузить") }
internal val `lambda$272357830`: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }
internal val `lambda$1026170316`: @Composable (() -> Unit) = @Composable { Text(stringResource(R.string.planning_times_discard)) }
