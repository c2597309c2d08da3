package ru.elmevio.task.auth

internal class SessionStatusObserver(
    private val authRepository: AuthRepository,
    private val viewModel: SupabaseAuthViewModel,
) {
    /**
     * Suspends for as long as the session status flow keeps emitting.
     */
    suspend fun run() {
        authRepository.sessionStatus.collect(SessionStatusCollector(authRepository, viewModel))
    }
}
