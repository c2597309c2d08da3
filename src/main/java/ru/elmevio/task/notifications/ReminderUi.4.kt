package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.elmevio.task.model.TaskTextLimits

private fun editPanelDraft(
    live: Boolean,
    item: NotificationItem,
    binding: String,
    page: State<Pair<String, String>>,
    panel: MutableState<ReminderPanelState>,
    transform: (ReminderDraft) -> ReminderDraft,
) {
    // Drafts change only while this item's page is the one shown; edits for a page that has been
    // left are dropped.
    if (live && pageOf(page) == (item.generation to binding)) {
        setPanel(panel, panelOf(panel).edit(item.generation, transform))
    }
}

private fun <T> performAction(
    live: Boolean,
    item: NotificationItem,
    binding: String,
    scope: CoroutineScope,
    panel: State<Pair<String, String>>,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
    runtime: NotificationRuntime,
    anchor: String,
    action: () -> T,
) {
    // Ignore the tap when the panel is gone, the visible page is no longer this item's
    // (generation, binding) pair, or an action is already running.
    if (!live || pageOf(panel) != (item.generation to binding) || isRunning(busy)) return
    // Mark the action as running before launching, so a second tap is dropped before the coroutine
    // even starts.
    setRunning(busy, true)
    setLocalError(localError, null)
    // Capture the revision now, so a rejection that arrives after the data changed can be
    // recognised as stale.
    val revision = revisionOf(liveRevision)
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) { action() }
            // Only a Rejected result is reported; every other result ends the action without
            // touching the error.
            val rejection = result as? NotificationMoveResult.Rejected ?: return@launch
            // Report the rejection only while the binding, revision and page are unchanged.
            if (runtime.state.value.binding != anchor ||
                revisionOf(liveRevision) != revision ||
                pageOf(panel) != (item.generation to binding)
            ) {
                return@launch
            }
            setLocalError(localError, rejection.reason.message)
        } catch (cancellation: CancellationException) {
            // Rethrow cancellation so that leaving the scope is not shown as a failed save.
            throw cancellation
        } catch (_: Exception) {
            // The panel draft is not changed here, so the user's input stays available for a
            // retry.
            setLocalError(
                localError,
                "Не удалось сохранить действие. Черновик сохранён; попробуйте ещё раз.",
            )
        } finally {
            // Always clear the running flag, including on failure or cancellation, or the controls
            // would stay blocked.
            setRunning(busy, false)
        }
    }
}

private fun backOrRun(
    live: Boolean,
    item: NotificationItem,
    binding: String,
    panel: State<Pair<String, String>>,
    drafts: MutableState<ReminderPanelState>,
    action: () -> Unit,
) {
    // On a sub-page, go back to the panel; the action runs only from the panel itself.
    if (binding != "panel") editPanelDraft(live, item, binding, panel, drafts) { it.copy(binding = "panel") } else action()
}

private fun backToPanel(
    live: Boolean,
    item: NotificationItem,
    binding: String,
    page: State<Pair<String, String>>,
    drafts: MutableState<ReminderPanelState>,
) {
    editPanelDraft(live, item, binding, page, drafts) { it.copy(binding = "panel") }
}

private fun submitReminder(
    runtime: NotificationRuntime,
    item: NotificationItem,
    anchor: String,
    live: Boolean,
    binding: String,
    scope: CoroutineScope,
    panel: State<Pair<String, String>>,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
    drafts: MutableState<ReminderPanelState>,
) {
    performAction(live, item, binding, scope, panel, busy, localError, liveRevision, runtime, anchor) {
        runtime.business(item, "submit", anchorTaskId = anchor)
    }
    // Flag the open draft as submitting.
    editPanelDraft(live, item, binding, panel, drafts) { it.copy(submitting = true) }
}

private fun runIfOnPage(
    live: Boolean,
    item: NotificationItem,
    binding: String,
    panel: State<Pair<String, String>>,
    action: () -> Unit,
) {
    if (live && pageOf(panel) == (item.generation to binding)) action()
}

private fun moveItem(
    runtime: NotificationRuntime,
    item: NotificationItem,
    mode: String,
    anchor: String,
    live: Boolean,
    binding: String,
    scope: CoroutineScope,
    panel: State<Pair<String, String>>,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
) {
    performAction(live, item, binding, scope, panel, busy, localError, liveRevision, runtime, anchor) {
        // The time is read when the action runs on the IO thread, not at the moment of the tap.
        val observation = System.currentTimeMillis()
        val timezone = item.timezone
        runtime.move(
            item = item,
            target = NotificationReducer.target(mode, observation, timezone, runtime.morning ?: "09:00"),
            anchorTaskId = anchor,
        )
    }
}

private fun requestDate(
    live: Boolean,
    busy: Boolean,
    item: NotificationItem,
    binding: String,
    revision: Long,
    draft: ReminderDraft,
    localError: MutableState<String?>,
    pending: MutableState<ReminderDateRequest?>,
) {
    // Unlike the other actions, this checks only liveness and busy, not the current page.
    if (!live || busy) return
    setLocalError(localError, null)
    setDateRequest(
        pending,
        ReminderDateRequest(item, binding, revision, draft.customTime),
    )
}

private fun saveText(
    anchor: String,
    item: NotificationItem,
    draft: ReminderDraft,
    drafts: MutableState<ReminderPanelState>,
    runtime: NotificationRuntime,
    live: Boolean,
    binding: String,
    scope: CoroutineScope,
    panel: State<Pair<String, String>>,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
) {
    // Prefer the stored draft for this generation under this anchor, since the passed draft may be
    // older.
    val reminderDraft = panelOf(drafts).scopedTo(anchor).drafts[item.generation] ?: draft
    val text = reminderDraft.text ?: item.text
    // Blank text or text over 500, as counted by TaskTextLimits.count, is dropped with no error
    // shown.
    if (text.isBlank() || TaskTextLimits.count(text) > 500) return

    performAction(live, item, binding, scope, panel, busy, localError, liveRevision, runtime, anchor) {
        // The edit carries the version the draft was started on, or the item's current taskVersion
        // when there is none.
        val snapshotItem = item.copy(
            payloadVersion = reminderDraft.editingVersion ?: item.taskVersion,
        )
        runtime.business(
            snapshotItem,
            "edit_text",
            buildJsonObject { put("text", text) },
            anchor,
        )
    }
}

private fun submitDays(
    runtime: NotificationRuntime,
    item: NotificationItem,
    anchor: String,
    days: String,
    minutes: String,
    live: Boolean,
    binding: String,
    scope: CoroutineScope,
    panel: State<Pair<String, String>>,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
) {
    performAction(live, item, binding, scope, panel, busy, localError, liveRevision, runtime, anchor) {
        runtime.business(
            item,
            "submit",
            buildJsonObject {
                // A non-numeric value throws here, inside the action, so it is shown as the
                // generic save error.
                put("days", days.toLong())
                put("minutes", minutes.toLong())
            },
            anchor,
        )
    }
}

private fun answerAuthorization(
    item: NotificationItem,
    binding: String,
    runtime: NotificationRuntime,
    anchor: String,
    live: Boolean,
    scope: CoroutineScope,
    panel: State<Pair<String, String>>,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
) {
    // Authorization items map to "authorize" with approved = (binding == "approve"); other kinds
    // send the binding as the operation with an empty payload.
    val operation = if (item.kind == "authorization") "authorize" else binding
    performAction(live, item, binding, scope, panel, busy, localError, liveRevision, runtime, anchor) {
        runtime.business(
            item,
            operation,
            buildJsonObject { if (operation == "authorize") put("approved", binding == "approve") },
            anchor,
        )
    }
}

private fun acceptItem(
    runtime: NotificationRuntime,
    item: NotificationItem,
    anchor: String,
    live: Boolean,
    binding: String,
    scope: CoroutineScope,
    panel: State<Pair<String, String>>,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
) {
    performAction(live, item, binding, scope, panel, busy, localError, liveRevision, runtime, anchor) {
        runtime.business(item, "accept", anchorTaskId = anchor)
    }
}

private fun returnItem(
    runtime: NotificationRuntime,
    item: NotificationItem,
    anchor: String,
    live: Boolean,
    binding: String,
    scope: CoroutineScope,
    panel: State<Pair<String, String>>,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
) {
    performAction(live, item, binding, scope, panel, busy, localError, liveRevision, runtime, anchor) {
        runtime.business(item, "return", anchorTaskId = anchor)
    }
}

private fun approveAuthorization(
    runtime: NotificationRuntime,
    item: NotificationItem,
    anchor: String,
    live: Boolean,
    binding: String,
    scope: CoroutineScope,
    panel: State<Pair<String, String>>,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
) {
    performAction(live, item, binding, scope, panel, busy, localError, liveRevision, runtime, anchor) {
        runtime.business(item, "authorize", buildJsonObject { put("approved", true) }, anchor)
    }
}
