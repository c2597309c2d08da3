package ru.elmevio.task.auth

import java.util.concurrent.CancellationException

internal class LaunchActionRunner(
    private val action: suspend () -> Unit,
    private val viewModel: SupabaseAuthViewModel,
    private val failureMessage: (Throwable) -> String,
) {
    suspend fun run() {
        try {
            action()
        } catch (throwable: Throwable) {
            // Cancellation propagates; any other failure goes to the view model with the caller's
            // message.
            if (throwable is CancellationException) throw throwable
            viewModel.handleFailure(throwable, failureMessage(throwable))
        }
    }
}
