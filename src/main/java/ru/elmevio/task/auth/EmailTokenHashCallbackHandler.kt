package ru.elmevio.task.auth

import java.util.concurrent.CancellationException

internal class EmailTokenHashCallbackHandler(
    private val repository: AuthRepository,
    private val tokenType: EmailTokenHashType,
    private val tokenHash: String,
    private val viewModel: SupabaseAuthViewModel,
) {
    suspend fun run() {
        try {
            repository.verifyEmailTokenHash(tokenType, tokenHash)
            when (tokenType) {
                EmailTokenHashType.EMAIL -> {
                    // A verified email link ends the pending flow, so the callback, recovery flag
                    // and pending email are cleared before routing.
                    repository.markExpectedCallback(null)
                    repository.markVerifiedRecoveryPending(false)
                    repository.rememberPendingEmail(null)
                    viewModel.routeAuthenticatedUser(repository)
                }
                EmailTokenHashType.RECOVERY -> {
                    // Set before showing the screen so a restore returns here.
                    repository.markVerifiedRecoveryPending(true)
                    viewModel._state.value = SupabaseAuthUiState(
                        screen = SupabaseAuthScreen.NEW_PASSWORD,
                    )
                }
            }
        } catch (throwable: Throwable) {
            // Cancellation is rethrown so a cancelled coroutine is not reported to the user as an
            // invalid or expired link.
            if (throwable is CancellationException) throw throwable
            viewModel.showLogin(
                viewModel.mapAuthError(throwable, "Ссылка недействительна или устарела."),
            )
        }
    }
}
