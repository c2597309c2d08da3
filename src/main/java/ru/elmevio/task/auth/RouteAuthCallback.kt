package ru.elmevio.task.auth

/** Separates recovery callbacks from confirmed registration callbacks. */
internal suspend fun SupabaseAuthViewModel.routeAuthCallback(authRepository: AuthRepository) {
    val expectedCallback = authRepository.expectedCallback()
    // Recovery keeps the expected-callback marker and skips user routing.
    if (expectedCallback == PendingAuthCallback.RECOVERY) {
        authRepository.markVerifiedRecoveryPending(true)
        _state.value = SupabaseAuthUiState(screen = SupabaseAuthScreen.NEW_PASSWORD)
        return
    }
    // Other callbacks clear both markers first, even if routing then fails.
    authRepository.markExpectedCallback(null)
    authRepository.markVerifiedRecoveryPending(false)
    try {
        routeAuthenticatedUser(authRepository)
    } catch (error: Throwable) {
        handleFailure(error)
    }
}
