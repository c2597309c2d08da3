/*
 * Holds slot lambdas built once on the object: row-content texts for a done and a cancel button,
 * two blank slots and a title. Callers pass these vals rather than writing new lambdas, so every
 * use shares one instance.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached composable lambdas passed as content slots.
 */
internal object TaskCreationRolesSlots {
    /**
     * Renders nothing. Being a stored val, every slot given it receives the same instance.
     */
    internal val `placeholderLambda`: @Composable () -> Unit = {
    }
    /**
     * The RowScope receiver lets this text fill row-content slots, such as a button's content.
     */
    internal val `doneButtonLambda`: @Composable RowScope.() -> Unit = {
        Text("Готово")
    }
    /**
     * It is row content like doneButtonLambda, so the two fit side by side as button contents.
     */
    internal val `cancelButtonLambda`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
    /**
     * Also renders nothing, but it is an instance separate from placeholderLambda.
     */
    internal val `emptyRolesLambda`: @Composable () -> Unit = {
    }
    /**
     * It has no receiver, so it fits a title slot rather than a button's content.
     */
    internal val `participantTasksTitleLambda`: @Composable () -> Unit = {
        Text("Задачи участника")
    }
}
