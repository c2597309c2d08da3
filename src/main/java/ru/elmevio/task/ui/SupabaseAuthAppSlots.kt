/*
 * Holds fixed Russian labels as composable lambdas for the buttons and dialog titles of the
 * sign-in, recovery, invitation and team onboarding screens. Call sites pass a stored value into a
 * slot instead of writing a new lambda each time. Every entry is internal to the module and is
 * read straight from the object. Nothing here takes arguments or reads state, so a label never
 * changes with screen or locale.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared text contents for the buttons and dialog titles of the auth screens.
object SupabaseAuthAppSlots {
    /**
     * Each value captures no state. It is created once with the object, and the same instance is
     * reused on every recomposition. The RowScope receiver matches row-scoped content slots, such
     * as the content of a material3 Button.
     */
    internal val emailConfirmationOkButton: @Composable RowScope.() -> Unit = { Text("Понятно") }
    /**
     * This one has no RowScope receiver, so it fits only a plain composable slot, not a row-scoped
     * one.
     */
    internal val emailConfirmationTitle: @Composable () -> Unit = { Text("Подтверждение email") }
    /**
     * Entries with the same text are separate values. Editing one leaves the others as they are.
     */
    internal val sessionErrorRetryButton: @Composable RowScope.() -> Unit = { Text("Повторить") }
    /**
     * Close label of the invitation screen; invitationRefreshButton and invitationRetryButton
     * below are its separate siblings.
     */
    internal val invitationCloseButton: @Composable RowScope.() -> Unit = { Text("Закрыть") }
    /**
     * Generic retry label, distinct from the session-error and invitation retry entries, so
     * changing it affects only slots that reference retryButton.
     */
    internal val retryButton: @Composable RowScope.() -> Unit = { Text("Повторить") }
    internal val registrationButton: @Composable RowScope.() -> Unit = { Text("Регистрация") }
    internal val useSavedPasswordButton: @Composable RowScope.() -> Unit = { Text("Использовать сохранённый пароль") }
    internal val forgotPasswordButton: @Composable RowScope.() -> Unit = { Text("Забыли пароль?") }
    internal val alreadyHaveAccountButton: @Composable RowScope.() -> Unit = { Text("Уже есть аккаунт") }
    /**
     * The back buttons of the check-email, recovery-request and recovery-email-sent screens each
     * have their own entry, so one screen's back label can change alone.
     */
    internal val checkEmailBackButton: @Composable RowScope.() -> Unit = { Text("Назад") }
    internal val newPasswordSignOutButton: @Composable RowScope.() -> Unit = { Text("Выйти") }
    internal val recoveryRequestBackButton: @Composable RowScope.() -> Unit = { Text("Назад") }
    /**
     * This and joinTeamByInvitationButton are the longest labels here; Text gets no maxLines, so
     * they can wrap inside a narrow button.
     */
    internal val pasteInvitationLinkButton: @Composable RowScope.() -> Unit = { Text("Вставить ссылку-приглашение из буфера") }
    internal val recoveryEmailSentBackButton: @Composable RowScope.() -> Unit = { Text("Назад") }
    internal val createTeamButton: @Composable RowScope.() -> Unit = { Text("Создать команду") }
    internal val joinTeamByInvitationButton: @Composable RowScope.() -> Unit = { Text("Вступить в команду по приглашению") }
    internal val profileOnboardingSignOutButton: @Composable RowScope.() -> Unit = { Text("Выйти") }
    internal val membershipResultOkButton: @Composable RowScope.() -> Unit = { Text("\u041e\u041a") }
    internal val goToProfileButton: @Composable RowScope.() -> Unit = { Text("Перейти к профилю") }
    internal val goToLoginButton: @Composable RowScope.() -> Unit = { Text("Перейти ко входу") }
    internal val invitationRefreshButton: @Composable RowScope.() -> Unit = { Text("Обновить") }
    internal val sessionErrorSignOutButton: @Composable RowScope.() -> Unit = { Text("Выйти") }
    internal val invitationRetryButton: @Composable RowScope.() -> Unit = { Text("Повторить") }
    internal val signOutButton: @Composable RowScope.() -> Unit = { Text("Выйти") }
}
