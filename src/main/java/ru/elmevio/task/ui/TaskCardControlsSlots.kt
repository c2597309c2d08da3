/*
 * Holds the fixed content lambdas that task-card controls pass into Material3 slots: button texts,
 * dialog titles and bodies, field labels, a copy-link icon and chip, and blank slots. Each is a
 * val on an object, so it is built once when the object initializes, and every caller passes the
 * same instance. That keeps the slot argument unchanged across recompositions. Lambdas with a
 * RowScope receiver fit button content, and plain ones fit title, text, label and icon slots. The
 * only reference between members is copyLinkChip reading copyLinkIcon, which fixes their
 * declaration order.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.elmevio.task.R
import ru.elmevio.task.ui.theme.ElmevioColors

/**
 * Shared composable lambdas used by the task model controls.
 */
internal object TaskCardControlsSlots {
    /**
     * Built once when the object initializes, so every caller shares this one instance instead of
     * getting a new lambda on each recomposition. The 3 dp padding sits outside the 13 dp size, so
     * the icon takes a 19 dp square.
     */
    internal val copyLinkIcon = @Composable {
        // The content description gives screen readers a label, and the tint recolors the drawable
        // with the theme accent.
        Icon(
            painter = painterResource(R.drawable.ic_copy_link),
            contentDescription = "Скопировать ссылку",
            modifier = Modifier
                .padding(3.dp)
                .size(13.dp),
            tint = ElmevioColors.accent,
        )
    }

    /**
     * This must stay below copyLinkIcon. Object properties initialize top to bottom, so if
     * it were declared earlier it would read that property before it is set.
     */
    internal val copyLinkChip = @Composable {
        // Surface adds a 4 dp rounded backing and a 2 dp shadow under the icon passed as its
        // content, and it sizes itself to that 19 dp icon.
        Surface(
            shape = RoundedCornerShape(4.dp),
            shadowElevation = 2.dp,
            content = copyLinkIcon,
        )
    }

    /**
     * The RowScope receiver lets this be passed directly as a Material3 button's content.
     */
    internal val planningPanelCloseButton: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    /**
     * This emits nothing.
     */
    internal val emptySlotBeforeDate = @Composable {}

    /**
     * Also emits nothing, but it is a separate object from emptySlotBeforeDate, so the two are
     * never equal by reference.
     */
    internal val emptySlotBeforeDateSecond = @Composable {}

    /**
     * It has no receiver, so it fits a plain label slot rather than a button's row content.
     */
    internal val dateOptionLabel = @Composable {
        // With wrapping off and one line at most, a narrow slot clips the label instead of making
        // the row taller.
        Text("Дата", softWrap = false, maxLines = 1)
    }

    internal val noDeadlineOptionLabel = @Composable {
        // It uses the same single-line rule as the date label, so the two options keep matching
        // heights.
        Text("Без срока", softWrap = false, maxLines = 1)
    }

    /**
     * This and the next val both emit nothing, yet each is its own instance.
     */
    internal val emptySlotAfterNoDeadline = @Composable {}

    internal val emptySlotAfterNoDeadlineSecond = @Composable {}

    /**
     * TaskDateTimeDialog uses this as its notice's confirm button when it cannot build a starting
     * input state.
     */
    internal val timeZoneMissingCloseButton: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    /**
     * TaskDateTimeDialog passes this as the AlertDialog text slot in that same fallback case.
     */
    internal val timeZoneMissingText = @Composable {
        Text("Часовая зона команды недоступна. Обновите данные.")
    }

    /**
     * This and the next four vals are row content for Material3 buttons, one text each.
     */
    internal val approveAuthorizationButton: @Composable RowScope.() -> Unit = {
        Text("Одобрить")
    }

    internal val rejectAuthorizationButton: @Composable RowScope.() -> Unit = {
        Text("Отказать")
    }

    internal val resubmitAuthorizationButton: @Composable RowScope.() -> Unit = {
        Text("Повторное согласование")
    }

    internal val cancelRejectedTaskButton: @Composable RowScope.() -> Unit = {
        Text("Окончательно отменить")
    }

    internal val emergencyCloseButton: @Composable RowScope.() -> Unit = {
        Text("Аварийное завершение")
    }

    /**
     * It is a plain lambda, so it fits a text field's label slot.
     */
    internal val messageFieldLabel = @Composable {
        Text("Сообщение")
    }

    /**
     * It has the same text as retryTextWriteButton, but the two are separate instances.
     */
    internal val retryTaskWriteButton: @Composable RowScope.() -> Unit = {
        Text("Повторить неизвестную операцию")
    }

    /**
     * It has the same text as rejectAuthorizationButton, but a separate val serves the dialog's
     * confirm button.
     */
    internal val rejectDialogConfirmButton: @Composable RowScope.() -> Unit = {
        Text("Отказать")
    }

    internal val rejectDialogCancelButton: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * This title and the following body are plain lambdas for an AlertDialog's title and text
     * slots.
     */
    internal val rejectDialogTitle = @Composable {
        Text("Отказать в согласовании?")
    }

    /**
     * Text wraps by default, so this long body flows over several lines instead of clipping.
     */
    internal val rejectDialogText = @Composable {
        Text("Выполнение будет заблокировано. Автор выберет повторное согласование или окончательную отмену. Его напоминание станет «сейчас», задача появится в «Сегодня». Комментарии, общий срок и планы остальных сохранятся. Push пока не доставляется.")
    }

    internal val cancelTextEditButton: @Composable RowScope.() -> Unit = {
        Text("Отменить изменения текста")
    }

    internal val retryTextWriteButton: @Composable RowScope.() -> Unit = {
        Text("Повторить неизвестную операцию")
    }

    /**
     * This and the next val form a confirm and cancel pair for the same dialog buttons.
     */
    internal val confirmActionButton: @Composable RowScope.() -> Unit = {
        Text("Подтвердить")
    }

    internal val confirmActionCancelButton: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * The submit and cancel texts for the result dialog are separate vals, even where the cancel
     * text repeats elsewhere.
     */
    internal val submitResultButton: @Composable RowScope.() -> Unit = {
        Text("Отправить результат")
    }

    internal val submitResultCancelButton: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * It is a plain lambda for a dialog title slot.
     */
    internal val actualTimeDialogTitle = @Composable {
        Text("Фактическое время")
    }

    /**
     * The find dialog uses this as its confirm content, the next val as its cancel content, and
     * the two after as its title and field label.
     */
    internal val findTaskButton: @Composable RowScope.() -> Unit = {
        Text("Найти")
    }

    internal val findTaskCancelButton: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val findTaskDialogTitle = @Composable {
        Text("Найти задачу")
    }

    internal val taskNumberFieldLabel = @Composable {
        Text("Номер задачи")
    }

    /**
     * The closures report uses this as its close button, the next val as its title and the last as
     * its show button.
     */
    internal val closuresReportCloseButton: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    internal val closuresReportTitle = @Composable {
        Text("Закрытия за период")
    }

    internal val closuresReportShowButton: @Composable RowScope.() -> Unit = {
        Text("Показать")
    }
}
