package ru.elmevio.task.auth

import java.util.concurrent.CancellationException

/** Clears only this device after a confirmed server-side deletion. */
internal suspend fun SupabaseAuthViewModel.completeAccountDeletion(authRepository: AuthRepository) {
    try {
        authRepository.clearLocalSessionAfterAccountDeletion()
        // Reached only once the local session is cleared.
        _credentialClearRequests.emit(Unit)
        showLogin(message = "Аккаунт удалён.")
    } catch (throwable: Throwable) {
        // Cancellation propagates rather than being reported as a local cleanup failure.
        if (throwable is CancellationException) throw throwable
        handleFailure(
            throwable = throwable,
            fallback = "Аккаунт удалён, но не удалось очистить локальную сессию."
        )
    }
}
