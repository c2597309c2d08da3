package ru.elmevio.task.auth

internal class PasswordRecoveryRequest(
    private val authRepository: AuthRepository,
    private val normalizedEmail: String,
    private val viewModel: SupabaseAuthViewModel,
) {
    suspend fun run() {
        authRepository.requestPasswordRecovery(normalizedEmail)
        // Reached only if the request does not throw, so a failed request records no expected
        // callback.
        authRepository.markExpectedCallback(PendingAuthCallback.RECOVERY)
        viewModel._state.value = SupabaseAuthUiState(screen = SupabaseAuthScreen.RECOVERY_EMAIL_SENT)
    }
}
