package ru.elmevio.task.notifications

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun submitOrEdit(
    item: NotificationItem,
    allowed: Boolean,
    draft: String,
    reminderInput: State<Pair<String, String>>,
    reminderPanel: MutableState<ReminderPanelState>,
    runtime: NotificationRuntime,
    option: String,
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    submitError: MutableState<String?>,
    visibleRevision: State<Long>,
) = if (item.tracking) {
    editDraft(allowed, item, draft, reminderInput, reminderPanel) {
        it.copy(phase = "submit")
    }
} else {
    submit(
        runtime = runtime,
        item = item,
        option = option,
        allowed = allowed,
        draft = draft,
        scope = scope,
        reminderInput = reminderInput,
        submitting = submitting,
        submitError = submitError,
        visibleRevision = visibleRevision,
        reminderPanel = reminderPanel,
    )
}

private fun declineAction(
    runtime: NotificationRuntime,
    item: NotificationItem,
    draft: String,
    allowed: Boolean,
    option: String,
    scope: CoroutineScope,
    reminderInput: State<Pair<String, String>>,
    submitting: MutableState<Boolean>,
    submitError: MutableState<String?>,
    visibleRevision: State<Long>,
) {
    perform(
        allowed = allowed,
        item = item,
        option = option,
        scope = scope,
        reminderInput = reminderInput,
        submitting = submitting,
        submitError = submitError,
        visibleRevision = visibleRevision,
        runtime = runtime,
        draft = draft,
    ) { runtime.decline(item, draft) }
}

// A date request is still current only while it is the selected one and matches the
// runtime binding, the visible revision and an open snooze panel for its item.
internal fun belongs(
    request: ReminderDateRequest,
    runtime: NotificationRuntime,
    selection: MutableState<ReminderDateRequest?>,
    visibleRevision: State<Long>,
    reminderPanelOpen: State<Boolean>,
    reminderInput: State<Pair<String, String>>,
) = selection.value === request &&
    request.binding == runtime.state.value.binding &&
    request.revision == visibleRevision.value &&
    reminderPanelOpen.value &&
    reminderInput.value == request.item.generation to "snooze"

private fun clearIfBelongs(
    request: ReminderDateRequest,
    runtime: NotificationRuntime,
    selection: MutableState<ReminderDateRequest?>,
    visibleRevision: State<Long>,
    reminderPanelOpen: State<Boolean>,
    reminderInput: State<Pair<String, String>>,
) { if (belongs(request, runtime, selection, visibleRevision, reminderPanelOpen, reminderInput)) selection.value = null }

private fun onTextChanged(
    request: ReminderDateRequest,
    runtime: NotificationRuntime,
    panel: MutableState<ReminderPanelState>,
    selection: MutableState<ReminderDateRequest?>,
    visibleRevision: State<Long>,
    reminderPanelOpen: State<Boolean>,
    reminderInput: State<Pair<String, String>>,
    value: String,
) {
    if (belongs(request, runtime, selection, visibleRevision, reminderPanelOpen, reminderInput)) panel.value = panel.value.edit(request.item.generation) { it.copy(text = value) }
}

@Composable
private fun ReminderStatusLines(
    runtime: NotificationRuntime,
    submitError: MutableState<String?>,
    state: State<NotificationSnapshot>,
    request: ReminderDateRequest,
    submitting: MutableState<Boolean>,
) {
    submitError.value?.let {
        Text(it, color = MaterialTheme.colorScheme.error)
    }
    if (state.value.attempts.any {
            it.item.subjectId == request.item.subjectId && it.phase != "conflict"
        }
    ) {
        Text("Сначала получите результат предыдущей команды. Выбор сохранён в этом окне.")
        TextButton(
            onClick = remember(runtime) { runtime::retryPending },
            enabled = !submitting.value,
        ) { Text("Повторить проверку") }
    }
}

private fun onOptionSelected(
    scope: CoroutineScope,
    request: ReminderDateRequest,
    runtime: NotificationRuntime,
    submitting: MutableState<Boolean>,
    submitError: MutableState<String?>,
    selection: MutableState<ReminderDateRequest?>,
    visibleRevision: State<Long>,
    reminderPanelOpen: State<Boolean>,
    reminderInput: State<Pair<String, String>>,
    option: String,
) {
    if (
        belongs(request, runtime, selection, visibleRevision, reminderPanelOpen, reminderInput) &&
        !submitting.value
    ) {
        submitting.value = true
        submitError.value = null
        scope.launch {
            submitSelection(
                request = request,
                runtime = runtime,
                option = option,
                selection = selection,
                submitError = submitError,
                submitting = submitting,
                visibleRevision = visibleRevision,
                reminderPanelOpen = reminderPanelOpen,
                reminderInput = reminderInput,
            )
        }
    }
}

private fun clearRequest(
    request: ReminderDateRequest,
    selection: MutableState<ReminderDateRequest?>,
) { if (selection.value === request) selection.value = null }

private fun <T> reminderTween() = tween<T>(durationMillis = 260, easing = FastOutSlowInEasing)

@Composable
private fun ReminderButtonRow(buttons: List<ReminderButton>, allowed: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        buttons.forEachIndexed { index, button ->
            ReminderAction(
                button.label,
                button.icon,
                button.color,
                allowed,
                Modifier.weight(1f),
                index = index,
                onClick = button.action,
            )
        }
    }
}

@Composable
private fun reminderDismissGesture(enabled: Boolean, close: () -> Unit): Modifier {
    val updatedClose by rememberUpdatedState(close)
    val gestureEnabled by rememberUpdatedState(enabled)
    val thresholdPx = with(LocalDensity.current) {
        48.dp.toPx()
    }
    val connection = remember(thresholdPx) {
        object : NestedScrollConnection {
            var distance = 0f

            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // Scrolling back up resets the accumulated pull.
                if (available.y < 0f) distance = 0f
                return Offset.Zero
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                if (source == NestedScrollSource.UserInput && gestureEnabled) {
                    distance += available.y.coerceAtLeast(0f)
                }
                return Offset.Zero
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                val shouldClose = gestureEnabled && distance >= thresholdPx
                distance = 0f
                if (shouldClose) updatedClose()
                return Velocity.Zero
            }
        }
    }
    return Modifier.nestedScroll(connection)
}
