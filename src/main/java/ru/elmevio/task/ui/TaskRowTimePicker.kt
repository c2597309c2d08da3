/*
 * Lets the user reschedule one task row's reminder through a time picker seeded with the item's
 * due time in the item's own timezone. It watches the notification runtime's state and closes
 * itself when the reminder disappears from that binding while the picker is still current. Saving
 * parses the chosen local time and asks the runtime to move the reminder, then either locks the
 * picker or shows the rejection reason.
 */
package ru.elmevio.task.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

import ru.elmevio.task.model.PlanningTimes
import ru.elmevio.task.notifications.NotificationMoveResult
import ru.elmevio.task.notifications.NotificationReducer
import ru.elmevio.task.notifications.NotificationRuntime
import ru.elmevio.task.ui.theme.ElmevioColors

@Composable
fun TaskRowTimePicker(opening: TaskRowTimeOpening, runtime: NotificationRuntime, times: PlanningTimes, isCurrent: () -> Boolean, onClose: () -> Unit) {
    val state = runtime.state.collectAsStateWithLifecycle()
    // Both the error and the saved flag are keyed on opening, so each new opening starts clean.
    val error = remember(opening) { mutableStateOf<String?>(null) }
    val shown = remember(opening) { mutableStateOf(false) }
    // Read through this holder so the effect and the save lambda see the latest callback without
    // restarting.
    val latestIsCurrent = rememberUpdatedState(isCurrent)
    val item = opening.item
    val initial = remember(opening) {
        // ISO local date-time in the item's zone, e.g. epoch 0 in UTC gives 1970-01-01T00:00.
        Instant.ofEpochMilli(item.dueAtMs).atZone(ZoneId.of(item.timezone)).toLocalDateTime().toString()
    }
    // True only when the binding still matches and an effective reminder has the same subject and
    // kind.
    val exists = state.value.binding == opening.binding && NotificationReducer.effective(state.value)
        .any { candidate -> candidate.subjectId == item.subjectId && candidate.kind == item.kind }
    LaunchedEffect(exists) {
        if (!exists && latestIsCurrent.value()) {
            onClose()
        }
    }
    TaskCardTimePicker(
        title = "Напомнить",
        value = initial,
        zone = item.timezone,
        times = times,
        onDismiss = onClose,
        onSave = { value ->
            if (latestIsCurrent.value() && !shown.value) {
                // A parse or zone failure leads to the read-error message instead of throwing.
                val millis = runCatching {
                    LocalDateTime.parse(value).atZone(ZoneId.of(item.timezone)).toInstant().toEpochMilli()
                }
                millis.fold(onSuccess = { atMs ->
                    when (val result = runtime.move(item, atMs, opening.binding)) {
                        is NotificationMoveResult.Saved -> shown.value = true
                        is NotificationMoveResult.Rejected -> error.value = result.reason.message
                    }
                }, onFailure = { error.value = "Не удалось прочитать время" })
            }
        },
        onClear = {
            error.value = "Чтобы убрать личное время, откройте «Напомнить» в карточке"
        },
        showClear = exists && !shown.value,
        isEnabled = !shown.value,
        closeEnabled = true,
        onSelectionChanged = {},
        footerContent = {
            error.value?.let { message ->
                Text(
                    message,
                    color = ElmevioColors.Error,
                )
            }
        },
    )
}
