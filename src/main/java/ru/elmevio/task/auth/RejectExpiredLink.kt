package ru.elmevio.task.auth

/** Keeps expired or already-used callback links out of the password form. */
internal fun SupabaseAuthViewModel.rejectExpiredLink(
    authRepository: AuthRepository,
    throwable: Throwable
) {
    // Cleared before the failure is shown, so no callback stays expected.
    authRepository.markExpectedCallback(null)
    handleFailure(
        throwable = throwable,
        fallback = "Ссылка недействительна или устарела."
    )
}
