package ru.elmevio.task.auth

import java.util.concurrent.CancellationException

/** Reports a verified signup email without presenting it as a new sign-in. */
internal suspend fun SupabaseAuthViewModel.confirmEmailToken(
    authRepository: AuthRepository,
    hash: String
) {
    try {
        // Waits for initialization before verifying, so the session check below runs after it.
        authRepository.awaitInitialization()
        // Verification does not replace an already active session.
        authRepository.verifyEmailTokenHash(EmailTokenHashType.EMAIL, hash)
        // Either branch asks for an email-and-password sign-in; with a session present, the user
        // must sign out first.
        _emailConfirmationNotice.value = if (authRepository.hasSession()) {
            "Email подтверждён. Текущий аккаунт сохранён. Для входа в другой аккаунт сначала самостоятельно выйдите из текущего, затем войдите по email и паролю."
        } else {
            "Email подтверждён. Войдите по email и паролю. Исходное приглашение сохранено."
        }
    } catch (throwable: Throwable) {
        if (throwable is CancellationException) throw throwable
        _emailConfirmationNotice.value =
            "Не удалось подтвердить email: проверьте сеть. Ссылка могла истечь или уже использоваться. Попробуйте обычный вход; при неподтверждённом email потребуется новое письмо. Текущий аккаунт не изменён."
    }
}
