package ru.elmevio.task.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared text contents for the buttons and dialog titles of the auth screens.
object `ComposableSingletons$SupabaseAuthAppKt` {
    /**
     * Each value captures no state. It is created once with the object, and the same instance is
     * reused on every recomposition. The RowScope receiver matches row-scoped content slots, such
     * as the content of a material3 Button.
     */
    internal val `lambda$269191844`: @Composable RowScope.() -> Unit = { Text("Понятно") }
    /**
     * This one has no RowScope receiver, so it fits only a plain composable slot, not a row-scoped
     * one.
     */
    internal val `lambda$156933117`: @Composable () -> Unit = { Text("Подтверждение email") }
    /**
     * Entries with the same text are separate values. Editing one leaves the others as they are.
     */
    internal val `lambda$_48393911`: @Composable RowScope.() -> Unit = { Text("Повторить") }
    internal val `lambda$179273858`: @Composable RowScope.() -> Unit = { Text("Закрыть") }
    internal val `lambda$_1962349416`: @Composable RowScope.() -> Unit = { Text("Повторить") }
    internal val `lambda$_437841132`: @Composable RowScope.() -> Unit = { Text("Регистрация") }
    internal val `lambda$_2058192515`: @Composable RowScope.() -> Unit = { Text("Использовать сохранённый пароль") }
    internal val `lambda$1809505052`: @Composable RowScope.() -> Unit = { Text("Забыли пароль?") }
    internal val `lambda$1156372455`: @Composable RowScope.() -> Unit = { Text("Уже есть аккаунт") }
    internal val `lambda$_1265262268`: @Composable RowScope.() -> Unit = { Text("Назад") }
    internal val `lambda$1570943472`: @Composable RowScope.() -> Unit = { Text("Выйти") }
    internal val `lambda$1285814355`: @Composable RowScope.() -> Unit = { Text("Назад") }
    internal val `lambda$_2015495732`: @Composable RowScope.() -> Unit = { Text("Вставить ссылку-приглашение из буфера") }
    internal val `lambda$517628170`: @Composable RowScope.() -> Unit = { Text("Назад") }
    internal val `lambda$642609836`: @Composable RowScope.() -> Unit = { Text("Создать команду") }
    internal val `lambda$_1414846230`: @Composable RowScope.() -> Unit = { Text("Вступить в команду по приглашению") }
    internal val `lambda$1939665619`: @Composable RowScope.() -> Unit = { Text("Выйти") }
    internal val `lambda$356809359`: @Composable RowScope.() -> Unit = { Text("\u041e\u041a") }
    internal val `lambda$_122625263`: @Composable RowScope.() -> Unit = { Text("Перейти к профилю") }
    internal val `lambda$1785141074`: @Composable RowScope.() -> Unit = { Text("Перейти ко входу") }
    internal val `lambda$_602059885`: @Composable RowScope.() -> Unit = { Text("Обновить") }
    internal val `lambda$411047761`: @Composable RowScope.() -> Unit = { Text("Выйти") }
    internal val `lambda$1305706452`: @Composable RowScope.() -> Unit = { Text("Повторить") }
    internal val `lambda$_1976153198`: @Composable RowScope.() -> Unit = { Text("Выйти") }
}
