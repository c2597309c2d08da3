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
internal object `ComposableSingletons$TaskModelControlsKt` {
    /**
     * Built once when the object initializes, so every caller shares this one instance instead of
     * getting a new lambda on each recomposition. The 3 dp padding sits outside the 13 dp size, so
     * the icon takes a 19 dp square.
     */
    internal val `lambda$-1147987792` = @Composable {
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
     * This must stay below `lambda$-1147987792`. Object properties initialize top to bottom, so if
     * it were declared earlier it would read that property before it is set.
     */
    internal val `lambda$-275383659` = @Composable {
        Surface(
            shape = RoundedCornerShape(4.dp),
            shadowElevation = 2.dp,
            content = `lambda$-1147987792`,
        )
    }

    /**
     * The RowScope receiver lets this be passed directly as a Material3 button's content.
     */
    internal val `lambda$-880520884`: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    /**
     * This emits nothing.
     */
    internal val `lambda$1728185042` = @Composable {}

    internal val `lambda$-355240005` = @Composable {}

    internal val `lambda$-726042959` = @Composable {
        // With wrapping off and one line at most, a narrow slot clips the label instead of making
        // the row taller.
        Text("Дата", softWrap = false, maxLines = 1)
    }

    internal val `lambda$868007642` = @Composable {
        // It uses the same single-line rule as the date label, so the two options keep matching
        // heights.
        Text("Без срока", softWrap = false, maxLines = 1)
    }

    internal val `lambda$-2102539314` = @Composable {}

    internal val `lambda$-420651101` = @Composable {}

    internal val `lambda$1721964733`: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    internal val `lambda$922694453` = @Composable {
        Text("Часовая зона команды недоступна. Обновите данные.")
    }

    internal val `lambda$-1330799156`: @Composable RowScope.() -> Unit = {
        Text("Одобрить")
    }

    internal val `lambda$2144697539`: @Composable RowScope.() -> Unit = {
        Text("Отказать")
    }

    internal val `lambda$1105774340`: @Composable RowScope.() -> Unit = {
        Text("Повторное согласование")
    }

    internal val `lambda$-144063621`: @Composable RowScope.() -> Unit = {
        Text("Окончательно отменить")
    }

    internal val `lambda$68967083`: @Composable RowScope.() -> Unit = {
        Text("Аварийное завершение")
    }

    internal val `lambda$1973235149` = @Composable {
        Text("Сообщение")
    }

    internal val `lambda$-1277542136`: @Composable RowScope.() -> Unit = {
        Text("Повторить неизвестную операцию")
    }

    internal val `lambda$1177043353`: @Composable RowScope.() -> Unit = {
        Text("Отказать")
    }

    internal val `lambda$1333285531`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val `lambda$-1355667040` = @Composable {
        Text("Отказать в согласовании?")
    }

    internal val `lambda$-1277545951` = @Composable {
        Text("Выполнение будет заблокировано. Автор выберет повторное согласование или окончательную отмену. Его напоминание станет «сейчас», задача появится в «Сегодня». Комментарии, общий срок и планы остальных сохранятся. Push пока не доставляется.")
    }

    internal val `lambda$651501468`: @Composable RowScope.() -> Unit = {
        Text("Отменить изменения текста")
    }

    internal val `lambda$1491780288`: @Composable RowScope.() -> Unit = {
        Text("Повторить неизвестную операцию")
    }

    internal val `lambda$-1018035583`: @Composable RowScope.() -> Unit = {
        Text("Подтвердить")
    }

    internal val `lambda$-1724632189`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val `lambda$1216911438`: @Composable RowScope.() -> Unit = {
        Text("Отправить результат")
    }

    internal val `lambda$-833497460`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val `lambda$146970023` = @Composable {
        Text("Фактическое время")
    }

    internal val `lambda$1160744089`: @Composable RowScope.() -> Unit = {
        Text("Найти")
    }

    internal val `lambda$-121428197`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val `lambda$-280414752` = @Composable {
        Text("Найти задачу")
    }

    internal val `lambda$2041718587` = @Composable {
        Text("Номер задачи")
    }

    internal val `lambda$951682285`: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    internal val `lambda$-1409290508` = @Composable {
        Text("Закрытия за период")
    }

    internal val `lambda$1930253288`: @Composable RowScope.() -> Unit = {
        Text("Показать")
    }
}
