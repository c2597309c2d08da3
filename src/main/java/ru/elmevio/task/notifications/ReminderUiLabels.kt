/*
 * Collects the reminder page's captions on one singleton. Entries with a RowScope receiver go into
 * button content, and the receiver-less ones go into field label slots.
 */
package ru.elmevio.task.notifications

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

/**
 * Texts of the reminder page's buttons and field labels, each kept as one lambda instance.
 */
object ReminderUiLabels {
    /**
     * Every member is internal, so only code in this module can use them.
     */
    internal val snoozeCancelButton: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * Without a RowScope receiver, this lambda fits label slots such as a text field label, not
     * button content.
     */
    internal val taskTextLabel: @Composable () -> Unit = {
        Text("Текст задачи")
    }

    internal val useLatestVersionButton: @Composable RowScope.() -> Unit = {
        Text("Использовать актуальную версию")
    }

    /**
     * Center alignment applies within the text's own width, so it shows once the caption wraps
     * over several lines.
     */
    internal val editCancelButton: @Composable RowScope.() -> Unit = {
        Text("Отмена", textAlign = TextAlign.Center)
    }

    /**
     * Centered like editCancelButton, so the cancel and save captions wrap alike.
     */
    internal val saveButton: @Composable RowScope.() -> Unit = {
        Text("Сохранить", textAlign = TextAlign.Center)
    }

    /**
     * Has no RowScope receiver, like taskTextLabel, so it fits a text field label; minutesLabel is
     * built the same way.
     */
    internal val daysLabel: @Composable () -> Unit = {
        Text("Дни")
    }

    internal val minutesLabel: @Composable () -> Unit = {
        Text("Минуты")
    }

    internal val sendResultButton: @Composable RowScope.() -> Unit = {
        Text("Отправить результат")
    }

    /**
     * This has the same text as snoozeCancelButton but is a separate lambda, so editing one leaves the
     * others unchanged.
     */
    internal val submitCancelButton: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val confirmCancelButton: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * repeatButton and repeatPreviousCommandButton carry different captions and are distinct
     * lambdas.
     */
    internal val repeatButton: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    internal val repeatPreviousCommandButton: @Composable RowScope.() -> Unit = {
        Text("Повторить прежнюю команду")
    }
}
