/*
 * Starts the reminder side effects for one panel mode. In submit mode it sends the reminder, and
 * in edit mode it opens a text draft.
 */
package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal fun runReminderEffects(
    mode: String,
    item: NotificationItem,
    draft: ReminderDraft,
    pending: Boolean,
    runtime: NotificationRuntime,
    binding: String,
    enabled: Boolean,
    scope: CoroutineScope,
    livePage: State<Pair<String, String>>,
    running: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
    state: State<NotificationSnapshot>,
    session: MutableState<ReminderPanelState>,
) {
    // Submits only if the item is not tracking, the draft is unsubmitted, nothing is pending and
    // the item can complete.
    if (mode == "submit" && !item.tracking && !draft.submitted && !pending && item.canComplete) {
        submitReminder(runtime, item, binding, enabled, mode, scope, livePage, running, localError, liveRevision, session)
    }

    // Seeds text only when the draft has none, passing the current snapshot's attempts.
    if (mode == "edit" && draft.text == null) {
        editPanelDraft(enabled, item, mode, livePage, session) { nextDraft -> nextDraft.beginText(item, state.value.attempts) }
    }
}
