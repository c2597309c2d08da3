package ru.elmevio.task.auth

import android.util.Log
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.FlowCollector

internal class SessionStatusCollector(
    private val authRepository: AuthRepository,
    private val viewModel: SupabaseAuthViewModel,
) : FlowCollector<SessionStatus> {
    override suspend fun emit(status: SessionStatus) {
        // The local session and screen are logged beside each status to trace which branch runs.
        Log.d(
            "ElmevioAuthState",
            "status=${status::class.simpleName} localSession=${authRepository.hasSession()} screen=${viewModel._state.value.screen}",
        )
        // A status matching neither branch leaves the state unchanged.
        when {
            // NotAuthenticated forces the login screen only when an authenticated screen is
            // showing; elsewhere it is ignored.
            status is SessionStatus.NotAuthenticated &&
                viewModel._state.value.screen in SupabaseAuthViewModel.AUTHENTICATED_SCREENS -> {
                viewModel.showLogin("Сессия завершена. Войдите снова.")
            }
            // A failed refresh keeps the user on the current screen and only shows an error
            status is SessionStatus.RefreshFailure &&
                AuthSessionPolicy.shouldKeepAuthenticatedUi(
                    hasLocalSession = authRepository.hasSession(),
                    isRefreshFailure = true,
                ) -> {
                // Copying the state keeps the current screen and its other fields.
                viewModel._state.value = viewModel._state.value.copy(
                    isLoading = false,
                    errorMessage = "Не удалось обновить сессию. Проверьте интернет.",
                )
            }
        }
    }
}
