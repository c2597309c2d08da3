package ru.elmevio.task.auth

internal class SignInAction(
    private val authRepository: AuthRepository,
    private val normalizedEmail: String,
    private val password: String,
    private val credentialSource: CredentialSource,
    private val viewModel: SupabaseAuthViewModel,
) {
    suspend fun run() {
        authRepository.signIn(normalizedEmail, password)
        if (shouldOfferCredentialSave(credentialSource)) {
            // tryEmit never suspends, so routing does not wait for a collector.
            viewModel._credentialSaveRequests.tryEmit(
                CredentialSaveRequest(normalizedEmail, password),
            )
        }
        // A successful sign-in ends any pending signup or recovery flow, so its markers are
        // cleared before routing.
        authRepository.markExpectedCallback(null)
        authRepository.markVerifiedRecoveryPending(false)
        authRepository.rememberPendingEmail(null)
        viewModel.routeAuthenticatedUser(authRepository)
    }
}
