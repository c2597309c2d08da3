package ru.elmevio.task.auth

import android.util.Log

internal class SessionRestorer(
    private val authRepository: AuthRepository,
    private val viewModel: SupabaseAuthViewModel,
) {
    suspend fun run() {
        try {
            // Session checks wait for initialization, so a stored session is not mistaken for
            // none.
            authRepository.awaitInitialization()
            Log.d("ElmevioAuthState", "restore initialized localSession=${authRepository.hasSession()}")
            when {
                authRepository.hasSession() -> {
                    // A recovery link verified earlier but not yet finished with a new password
                    // returns here instead of normal routing.
                    if (authRepository.isVerifiedRecoveryPending()) {
                        viewModel._state.value = SupabaseAuthUiState(
                            screen = SupabaseAuthScreen.NEW_PASSWORD,
                        )
                    } else {
                        viewModel.routeAuthenticatedUser(authRepository)
                    }
                }
                // With no session, a pending signup prefills the remembered email, or an empty
                // field if none.
                authRepository.expectedCallback() == PendingAuthCallback.SIGNUP -> {
                    viewModel.showLogin(
                        infoMessage = "Если e-mail уже подтверждён, войдите в аккаунт.",
                        prefilledEmail = authRepository.pendingEmail().orEmpty(),
                    )
                }
                else -> viewModel.showLogin()
            }
        } catch (throwable: Throwable) {
            viewModel.handleFailure(throwable)
        }
    }
}
