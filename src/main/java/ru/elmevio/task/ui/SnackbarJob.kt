/*
 * Runs as a suspend block launched in a coroutine scope and shows an action's feedback message in
 * the given snackbar host. The private extension builds the host call from the feedback, so invoke
 * only forwards to it.
 */
package ru.elmevio.task.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import ru.elmevio.task.viewmodel.ActionFeedback

/**
 * Показывает snackbar с сообщением о результате действия, пока его не закроют.
 */
private class SnackbarJob(
    private val snackbarHostState: SnackbarHostState,
    private val feedback: ActionFeedback,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Suspends for as long as the snackbar is on screen, so the job finishes only once the message
     * is gone.
     */
    override suspend fun invoke(scope: CoroutineScope) = snackbarHostState.showSnackbar(feedback)

    private companion object {
        suspend fun SnackbarHostState.showSnackbar(feedback: ActionFeedback) {
            // The Indefinite duration stops the host from hiding the message on a timer. It stays
            // until dismissed or until the calling coroutine is cancelled.
            showSnackbar(
                message = feedback.message,
                duration = SnackbarDuration.Indefinite,
            )
        }
    }
}
