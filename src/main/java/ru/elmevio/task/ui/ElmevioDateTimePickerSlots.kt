/*
 * Holds one shared instance per slot: two empty bodies and row labels for the no-deadline and
 * cancel actions.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached composable lambdas passed as content slots.
 */
internal object ElmevioDateTimePickerSlots {
    internal val `emptyPickerLambda`: @Composable () -> Unit = {
    }
    /**
     * The RowScope receiver means this lambda fits slots that lay their content out in a row.
     */
    internal val `noDeadlineLambda`: @Composable RowScope.() -> Unit = {
        Text("Без срока")
    }
    internal val `cancelLambda`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
    internal val `emptyPickerSecondLambda`: @Composable () -> Unit = {
    }
    internal val `cancelButtonSecondLambda`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
}
