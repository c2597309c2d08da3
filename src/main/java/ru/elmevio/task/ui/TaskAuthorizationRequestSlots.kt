/*
 * Stores the fixed texts of the confirmation dialog shown before an authorization request is
 * rejected: a row-scoped cancel label plus a plain title and body.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Row-scoped, so it fits a button's content slot, such as a dialog's dismiss TextButton.
 */
internal val authorizationRejectCancelButton: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }
/**
 * These have no RowScope receiver, so they fit plain slots. The message text is fixed and does not
 * change with locale.
 */
internal val authorizationRejectTitle: @Composable (() -> Unit) = @Composable { Text("Отказать в согласовании?") }
internal val authorizationRejectText: @Composable (() -> Unit) = @Composable { Text("Выполнение будет заблокировано. Автор выберет повторное согласование или окончательную отмену. Его напоминание станет «сейчас», задача появится в «Сегодня». Комментарии, общий срок и планы остальных сохранятся. Push пока не доставляется.") }
