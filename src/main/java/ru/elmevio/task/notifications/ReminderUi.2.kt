package ru.elmevio.task.notifications

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import ru.elmevio.task.ui.TaskDateTimeDialog

@Composable
fun ReminderContent(
    runtime: NotificationRuntime,
    items: List<NotificationItem>,
    mode: String,
    timeMillis: Long = 0L,
    generation: String? = null,
    isEditing: Boolean = false,
    enabled: Boolean = true,
    onDismiss: () -> Unit
) {
    // Collection pauses while the lifecycle is below STARTED.
    val state = runtime.state.collectAsStateWithLifecycle()
    val binding = reminderContentLambda0(state).binding
    // The state is saved as a JSON string. If restore yields null, rememberSaveable falls back to
    // the initial value below.
    val panelStateSaver = Saver<ReminderPanelState, String>(
        save = { Json.encodeToString(ReminderPanelState.serializer(), it) },
        restore = { Json.decodeFromString(ReminderPanelState.serializer().nullable, it) }
    )
    // Keyed by binding, so a new binding discards the saved panel state and starts again from the
    // initial value.
    val panelState = rememberSaveable(binding, stateSaver = panelStateSaver) {
        mutableStateOf(ReminderPanelState(binding = binding))
    }
    // This is recomputed on every composition from the stored state. The "edit" mode is shown as
    // "panel". When generation is null, items.first() throws on an empty list.
    val panelState_ = reminderContentLambda4(panelState).scopedTo(binding).reconcile(items).request(
        binding,
        timeMillis,
        generation ?: items.first().generation,
        if (mode == "edit") "panel" else mode
    )
    
    // Sync panelState if it was updated by reconciliation or request
    SideEffect {
        // This runs only after composition commits, so the derived state is never written back
        // during composition.
        reminderContentLambda6_0(panelState_, panelState)
    }
    
    // This throws IllegalArgumentException if the reconciled state points at no item in the list.
    val item = requireNotNull(panelState_.current(items))
    var draft = panelState_.drafts[item.generation] ?: ReminderDraft()
    // A draft in "edit" mode is treated as "panel", matching the mode mapping above.
    if (draft.mode == "edit") {
        draft = draft.copy(mode = "panel")
    }
    val itemKey = item.generation to draft.mode
    
    // The callbacks below read these holders, so they see the latest key, time and enabled flag
    // without being recreated.
    val itemkeyState = rememberUpdatedState(itemKey)
    val timeStateState = rememberUpdatedState(timeMillis)
    val enabledState = rememberUpdatedState(enabled)
    // These three are reset whenever the binding changes.
    val requestState = remember(binding) { mutableStateOf<ReminderDateRequest?>(null) }
    val coroutineScope = rememberCoroutineScope()
    
    val pickerOpen = remember(binding) { mutableStateOf(false) }
    val customTimerChoice = remember(binding) { mutableStateOf<Any?>(null) }

    val configuration = LocalConfiguration.current
    // The maximum height is 80% of the screen, for example 800dp gives 640dp.
    val maxHeight = (configuration.screenHeightDp * 0.8f).dp
    val cornerRadius = 20.dp

    Surface(
        shape = RoundedCornerShape(topStart = cornerRadius, topEnd = cornerRadius),
        color = MaterialTheme.colorScheme.surface
    ) {
        ReminderPanelContent(
            item = item,
            draft = draft,
            state = state,
            enabled = enabled,
            mode = itemkeyState,
            panelState = panelState,
            onDismiss = onDismiss,
            pickerOpen = pickerOpen,
            customTimerChoice = customTimerChoice,
            timeStateState = timeStateState,
            coroutineScope = coroutineScope,
            runtime = runtime,
            binding = binding,
            maxHeight = maxHeight,
            isEditing = isEditing,
            requestState = requestState,
            timeMillis = timeMillis
        )
    }

    val dateRequest = reminderContentLambda12(requestState)
    if (dateRequest != null) {
        val belongs = reminderContentLambda21Belongs(dateRequest, runtime, requestState, timeStateState, enabledState, itemkeyState)
        if (belongs) {
            // Keying by the request gives each new request a fresh dialog state.
            key(dateRequest) {
                val initial = dateRequest.initial
                val timezoneId = dateRequest.item.timezone
                // When the picker is open, the timer cannot be switched.
                val allowCancel = !reminderContentLambda15(pickerOpen)
                
                // Time selection is offered only while no non-conflicting attempt exists for the same subject
                val subjectIdle = !reminderContentLambda15(pickerOpen) && runtime.state.value.attempts.none { attempt ->
                    attempt.item.subjectId == dateRequest.item.subjectId &&
                        attempt.phase != "conflict"
                }

                // Rebuilt only when one of these inputs changes, so the dialog gets a stable
                // callback for each request.
                val onConfirm = remember(requestState, runtime, timeStateState, enabledState, itemkeyState, dateRequest) {
                    {
                        reminderContentLambda21_1_0(
                            dateRequest,
                            runtime,
                            requestState,
                            timeStateState,
                            enabledState,
                            itemkeyState
                        )
                    }
                }

                TaskDateTimeDialog(
                    title = "Напомнить",
                    initial = initial,
                    timezoneId = timezoneId,
                    onConfirm = onConfirm,
                    onCancel = { value ->
                        reminderContentLambda21_2_0(
                            coroutineScope,
                            dateRequest,
                            runtime,
                            pickerOpen,
                            customTimerChoice,
                            requestState,
                            timeStateState,
                            enabledState,
                            itemkeyState,
                            value
                        )
                    },
                    includeTime = subjectIdle,
                    onPickerVisibleChange = { value: String ->
                        reminderContentLambda21_3_0(
                            dateRequest,
                            runtime,
                            panelState,
                            requestState,
                            timeStateState,
                            enabledState,
                            itemkeyState,
                            value
                        )
                    },
                    onOpenPreciseTimerForm = {
                        reminderContentLambda21_4(runtime, customTimerChoice, state, dateRequest, pickerOpen)
                    },
                    timerSwitchable = allowCancel
                )
            }
        } else {
            // A request that does not belong is handed off after composition, not during it.
            SideEffect {
                reminderContentLambda21_5_0(dateRequest, requestState)
            }
        }
    }
}

private fun reminderContentLambda4(state: MutableState<ReminderPanelState>): ReminderPanelState {
    return state.value
}

private fun reminderContentLambda6_0(state2: ReminderPanelState, state1: MutableState<ReminderPanelState>) {
    // Writes only when the value differs, so an unchanged result does not cause another
    // recomposition.
    if (reminderContentLambda4(state1) != state2) {
        reminderContentLambda5(state1, state2)
    }
}

private fun reminderContentLambda12(state: MutableState<ReminderDateRequest?>): ReminderDateRequest? {
    return state.value
}

private fun reminderContentLambda15(state: MutableState<Boolean>): Boolean {
    return state.value
}
