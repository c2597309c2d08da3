/*
 * Saves the date picked in a reminder date dialog on the IO dispatcher and applies the result to
 * Compose state. A successful save closes the dialog, a rejection or failure may set an error
 * message, and the running flag is cleared in every case.
 */
package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveReminderDate(
    picker: ReminderDateRequest,
    runtime: NotificationRuntime,
    selected: String,
    dateRequest: MutableState<ReminderDateRequest?>,
    localError: MutableState<String?>,
    running: MutableState<Boolean>,
    liveRevision: State<Long>,
    liveEnabled: State<Boolean>,
    livePage: State<Pair<String, String>>
) {
    try {
        val result = withContext(Dispatchers.IO) { moveToPickedDate(runtime, picker, selected) }
        // A newer date request replaced this one while saving; leave it alone.
        if (dateRequest.value !== picker) return
        when (result) {
            is NotificationMoveResult.Saved -> dateRequest.value = null
            is NotificationMoveResult.Rejected -> if (
                belongs(picker, runtime, dateRequest, liveRevision, liveEnabled, livePage)
            ) localError.value = result.reason.message
        }
    } catch (cause: CancellationException) {
        // Rethrown so that a cancelled coroutine is not reported as a failed save.
        throw cause
    } catch (cause: Exception) {
        // The error is shown only when belongs accepts this picker against the live revision,
        // enabled flag and page.
        if (belongs(picker, runtime, dateRequest, liveRevision, liveEnabled, livePage)) {
            localError.value = "Не удалось сохранить действие. Черновик сохранён; попробуйте ещё раз."
        }
    } finally {
        // Runs on success, error and cancellation, so the busy flag is never left set.
        running.value = false
    }
}
