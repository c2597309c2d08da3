/*
 * Keeps three Russian Text labels as composable lambdas that are built once in an object, so every
 * composition gets the same lambda instances. Two labels take a RowScope receiver and fit
 * row-content slots, such as button content. The third is a plain composable.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached composable lambdas passed as content slots.
 */
internal object TaskFieldDialogsSlots {
    internal val `repeatPreviousCommandLambda`: @Composable RowScope.() -> Unit = {
        Text("Повторить прежнюю команду")
    }
    /**
     * Same text as the cancel lambdas in other objects, but a separate instance.
     */
    internal val `cancelButtonLambda`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
    /**
     * No RowScope receiver, so this fits plain () -> Unit slots, not row content.
     */
    internal val `commentReminderLambda`: @Composable () -> Unit = {
        Text("Комментарий к напоминанию")
    }
}
