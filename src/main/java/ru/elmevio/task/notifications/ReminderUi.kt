/*
 * Presents due reminders from a NotificationRuntime as a Compose bottom sheet whose pages let the
 * user snooze, edit, complete, accept, return, approve, reject or decline an item. Data runs from
 * runtime.state through NotificationPanelHost, which picks the due items, into ReminderContent,
 * which reconciles saveable per-binding panel state and drafts, then into an animated page keyed
 * by the item's generation and mode. Draft changes go through editPanelDraft and runtime calls
 * through performAction, and both act only while the live (generation, mode) pair still names the
 * tapped page. performAction runs its call on Dispatchers.IO under a shared busy flag and local
 * error. A date dialog is driven by a ReminderDateRequest holder that is checked by identity,
 * binding, revision and page.
 */
package ru.elmevio.task.notifications

import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.elmevio.task.ui.NotificationForeground
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.elmevio.task.R
import ru.elmevio.task.model.TaskTextLimits
import ru.elmevio.task.ui.TaskDateTimeDialog
import ru.elmevio.task.ui.theme.ElmevioColors

// Shows the due panel reminders in a modal bottom sheet. The last non-empty list stays
// presented while the sheet hides, and the close counter recreates the sheet after each close.
@Composable
fun NotificationPanelHost(runtime: NotificationRuntime) {
    // NotificationForeground is called on every composition, before the panelActivity check below.
    NotificationForeground(runtime)
    val state by runtime.state.collectAsStateWithLifecycle()
    // An item is shown only when the reducer lists it, its generation is in state.panel and its
    // due time has passed. The clock is read at composition, so an item that falls due later
    // appears only when something else recomposes this function.
    val visibleItems = NotificationReducer.visible(state).filter { it.generation in state.panel && it.dueAtMs <= System.currentTimeMillis() }
    // When panelActivity is true, nothing below is drawn.
    if (!runtime.panelActivity) {
        // Keying on binding throws away presented, the session, the counter and the sheet when the
        // binding changes, so a new binding starts with a fresh sheet.
        key(state.binding) {
            // Seeded with the first composition's visible list. After that it changes only through
            // the SideEffect below, the hide branch of the LaunchedEffect and closePanel.
            val presented = remember { mutableStateOf(visibleItems) }
            // Runs after each successful composition, so presented trails visibleItems by one
            // frame. An empty list never overwrites it here.
            SideEffect { if (visibleItems.isNotEmpty()) presented.value = visibleItems }
            // Once presented is empty, this whole block leaves composition, which disposes the
            // window registration below.
            if (presented.value.isNotEmpty()) {
                // One id per shown session. It lives as long as presented stays non-empty under
                // this binding.
                val sessionId = remember { UUID.randomUUID().toString() }
                DisposableEffect(sessionId) {
                    // Registers the window as open on entry and as closed on disposal with the
                    // same id, so the runtime can pair the two calls.
                    runtime.panelWindow(sessionId, true)
                    onDispose { runtime.panelWindow(sessionId, false) }
                }
                // Each accepted close bumps this counter, and the key below then rebuilds the
                // sheet state and scope so that a fresh sheet can open for later items.
                val counter = remember { mutableLongStateOf(0L) }
                // Read at composition, so each close lambda remembers the counter value it belongs
                // to.
                val snapshot = counter.longValue
                // Names the binding and the generations now presented. For example, items g1 and
                // g2 give {g1, g2}, so the runtime is told exactly which reminders were closed.
                val receipt = ReminderPanelCloseReceipt(state.binding, presented.value.map { it.generation }.toSet())
                // Rebuilt when the runtime, the receipt (compared by equals) or the counter value
                // changes, so a close always carries the current snapshot.
                val close = remember(runtime, receipt, snapshot) {
                    {
                        closePanel(runtime, receipt, snapshot, counter, presented)
                    }
                }
                // A new counter value discards the old sheet state and coroutine scope, which
                // cancels any hide still running in it.
                key(counter.longValue) {
                    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
                    val scope = rememberCoroutineScope()
                    // Keyed on emptiness only, so the sheet is shown or hidden when the list
                    // switches between empty and non-empty, not on every change to the list.
                    LaunchedEffect(visibleItems.isEmpty()) {
                        if (visibleItems.isNotEmpty()) {
                            sheet.show()
                        } else {
                            // presented is cleared only after hide returns, so the old items stay
                            // drawn while the sheet slides down. Clearing it removes the sheet and
                            // ends the session.
                            sheet.hide()
                            presented.value = emptyList()
                        }
                    }
                    // A scrim tap or back press and the semantics dismiss action all end in the
                    // same close lambda.
                    ModalBottomSheet(
                        onDismissRequest = close,
                        sheetState = sheet,
                        modifier = Modifier.semantics { dismiss { dismissSheet(scope, sheet, close) } },
                        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
                    ) {
                        // While nothing is due, the last presented list is drawn with enabled set
                        // to false, so no page takes input during the hide.
                        ReminderContent(
                            runtime,
                            visibleItems.ifEmpty { presented.value },
                            "panel",
                            enabled = visibleItems.isNotEmpty(),
                            onDismiss = close
                        )
                    }
                }
            }
        }
    }
}

/**
 * Reports the close to the runtime, then changes local state only for the sheet instance whose
 * counter value it captured. Example: with snapshot 3 and counter 3, it clears presented if the
 * runtime accepted the close and bumps the counter to 4. A second call carrying snapshot 3 still
 * reaches runtime.closePresented but leaves presented and the counter alone.
 */
internal fun closePanel(
    runtime: NotificationRuntime,
    receipt: ReminderPanelCloseReceipt,
    snapshot: Long,
    counter: MutableLongState,
    presented: MutableState<List<NotificationItem>>
) {
    // Called before the counter check, on every call.
    val closed = runtime.closePresented(receipt)
    if (counter.longValue == snapshot) {
        if (closed) presented.value = emptyList()
        counter.longValue += 1L
    }
}

/**
 * Handles the accessibility dismiss action. It slides the sheet down first and calls close only
 * after hide returns. The true result tells semantics that the action was handled, and it is
 * returned before the coroutine finishes.
 */
internal fun dismissSheet(scope: CoroutineScope, sheet: SheetState, close: () -> Unit): Boolean {
    scope.launch {
        sheet.hide()
        close()
    }
    return true
}

/**
 * Draws the page for the current item out of items, plus the optional date dialog. It reconciles
 * saved panel state with items and the incoming request, and keeps busy, error and pending date
 * request per binding. items must not be empty when generation is null, since items.first() throws
 * on an empty list. The reconciled state must name an item in items, or requireNotNull throws.
 */
@Composable
fun ReminderContent(
    runtime: NotificationRuntime,
    items: List<NotificationItem>,
    mode: String,
    requestRevision: Long = 0L,
    generation: String? = null,
    sheetMode: Boolean = false,
    enabled: Boolean = true,
    onDismiss: () -> Unit
) {
    // Kept as a State rather than delegated, so ReminderPanelContent and the status lines can read
    // the latest snapshot.
    val state = runtime.state.collectAsStateWithLifecycle()
    val binding = state.value.binding
    // Stores panel state as a JSON string through kotlinx.serialization, so it survives
    // configuration change and process recreation. Restore uses the nullable serializer, so a
    // stored JSON null decodes to null.
    val panelStateSaver = Saver<ReminderPanelState, String>(
        save = { Json.encodeToString(ReminderPanelState.serializer(), it) },
        restore = { Json.decodeFromString(ReminderPanelState.serializer().nullable, it) }
    )
    // The binding key drops saved drafts when the binding changes and starts from an empty
    // ReminderPanelState for the new binding.
    val panelState = rememberSaveable(binding, stateSaver = panelStateSaver) {
        mutableStateOf(ReminderPanelState(binding = binding))
    }
    // Each composition derives the effective state in order. It drops data from other bindings,
    // reconciles with the items on screen, then applies the request for the given generation. The
    // generation defaults to the first item's, and mode edit is mapped to panel. Nothing is
    // written until the SideEffect below.
    val reconciledPanelState = savedPanelState(panelState).scopedTo(binding).reconcile(items).request(
        binding,
        requestRevision,
        generation ?: items.first().generation,
        if (mode == "edit") "panel" else mode
    )
    
    // Sync panelState if it was updated by reconciliation or request
    SideEffect {
        // Writing after composition keeps composition itself free of state writes. The next
        // composition reads the reconciled value as the saved one.
        syncPanelState(reconciledPanelState, panelState)
    }
    
    val item = requireNotNull(reconciledPanelState.current(items))
    // An item with no saved draft gets a default ReminderDraft.
    var draft = reconciledPanelState.drafts[item.generation] ?: ReminderDraft()
    // After this mapping, itemKey and livePage never carry edit, which matches the mode
    // ReminderPageContent computes for the same draft.
    if (draft.mode == "edit") {
        draft = draft.copy(mode = "panel")
    }
    val itemKey = item.generation to draft.mode
    
    // The callbacks below read these holders, so they see the latest page, revision and enabled flag
    // without being recreated.
    val livePage = rememberUpdatedState(itemKey)
    val liveRevision = rememberUpdatedState(requestRevision)
    val liveEnabled = rememberUpdatedState(enabled)
    // The pending date request, busy flag and local error restart as null, false and null when the
    // binding changes.
    val requestState = remember(binding) { mutableStateOf<ReminderDateRequest?>(null) }
    val coroutineScope = rememberCoroutineScope()
    
    val busy = remember(binding) { mutableStateOf(false) }
    val localError = remember(binding) { mutableStateOf<String?>(null) }

    val configuration = LocalConfiguration.current
    // The page is capped at 80% of screen height, so an 800 dp screen gives 640 dp. Taller content
    // scrolls.
    val maxHeight = (configuration.screenHeightDp * 0.8f).dp
    val cornerRadius = 20.dp

    Surface(
        shape = RoundedCornerShape(topStart = cornerRadius, topEnd = cornerRadius),
        color = MaterialTheme.colorScheme.surface
    ) {
        ReminderPanelContent(
            item,
            draft,
            state,
            enabled,
            livePage,
            panelState,
            onDismiss,
            busy,
            localError,
            liveRevision,
            coroutineScope,
            runtime,
            binding,
            maxHeight,
            sheetMode,
            requestState,
            requestRevision
        )
    }

    val dateRequest = dateRequestOf(requestState)
    if (dateRequest != null) {
        // belongs is also checked at composition, so a request whose page, revision, binding or
        // enabled flag has moved on is not drawn.
        val belongs = belongs(dateRequest, runtime, requestState, liveRevision, liveEnabled, livePage)
        if (belongs) {
            // A new request instance gives the dialog fresh internal state.
            key(dateRequest) {
                val initial = dateRequest.initial
                val timezoneId = dateRequest.item.timezone
                // While a save runs, the dialog cannot be dismissed.
                val allowCancel = !isBusy(busy)
                
                // Time selection is offered only while no non-conflicting attempt exists for the same subject
                val subjectIdle = !isBusy(busy) && runtime.state.value.attempts.none { attempt ->
                    attempt.item.subjectId == dateRequest.item.subjectId &&
                        attempt.phase != "conflict"
                }

                // clearIfBelongs re-checks at call time, so a dismiss from a dialog whose request
                // was replaced leaves the newer request in place.
                val onDismissDialog = remember(requestState, runtime, liveRevision, liveEnabled, livePage, dateRequest) {
                    {
                        clearIfBelongs(
                            dateRequest,
                            runtime,
                            requestState,
                            liveRevision,
                            liveEnabled,
                            livePage
                        )
                    }
                }

                // Saving goes through onOptionSelected, and each edit of the time text goes
                // through onTextChanged into the draft's customTime. Both re-check belongs before
                // acting.
                TaskDateTimeDialog(
                    title = "Напомнить",
                    initial = initial,
                    zone = timezoneId,
                    onDismiss = onDismissDialog,
                    onSave = { value ->
                        onOptionSelected(
                            coroutineScope,
                            dateRequest,
                            runtime,
                            busy,
                            localError,
                            requestState,
                            liveRevision,
                            liveEnabled,
                            livePage,
                            value
                        )
                    },
                    isEnabled = subjectIdle,
                    onValueChanged = { value: String ->
                        onTextChanged(
                            dateRequest,
                            runtime,
                            panelState,
                            requestState,
                            liveRevision,
                            liveEnabled,
                            livePage,
                            value
                        )
                    },
                    extraContent = {
                        ReminderStatusLines(runtime, localError, state, dateRequest, busy)
                    },
                    dismissEnabled = allowCancel
                )
            }
        } else {
            // Drops a request that no longer belongs, after composition. clearRequest keeps any
            // newer request set in the meantime.
            SideEffect {
                clearRequest(dateRequest, requestState)
            }
        }
    }
}

internal fun savedPanelState(state: MutableState<ReminderPanelState>): ReminderPanelState {
    return state.value
}

/**
 * Writes only when the reconciled state differs by equals from the saved one, so an unchanged
 * state causes no write.
 */
internal fun syncPanelState(reconciled: ReminderPanelState, saved: MutableState<ReminderPanelState>) {
    if (savedPanelState(saved) != reconciled) {
        saved.value = reconciled
    }
}

internal fun dateRequestOf(state: MutableState<ReminderDateRequest?>): ReminderDateRequest? {
    return state.value
}

internal fun isBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun textOf(state: MutableState<String>): String = state.value

// A reminder box: the animated reminder page, with a progress bar at the bottom while loading.
@Composable
internal fun ReminderPanelContent(
    item: NotificationItem,
    draft: ReminderDraft,
    snapshot: State<NotificationSnapshot>,
    enabled: Boolean,
    livePage: State<Pair<String, String>>,
    panelState: MutableState<ReminderPanelState>,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
    coroutineScope: CoroutineScope,
    runtime: NotificationRuntime,
    binding: String,
    maxHeight: Dp,
    sheetMode: Boolean,
    dateRequest: MutableState<ReminderDateRequest?>,
    requestRevision: Long,
) {
    Box(contentAlignment = Alignment.TopStart) {
        // The comment, the snapshot error and the attempt flag all go into page, so the
        // AnimatedContent target carries everything the page shows.
        val activeComment = NotificationReducer.comment(snapshot.value, item)
        // True when this item has an attempt that did not end in a conflict.
        val hasActiveAttempt = snapshot.value.attempts.any {
            it.item.subjectId == item.subjectId && it.phase != "conflict"
        }
        // The page's awaiting flag comes from the attempts scan above. The parameter
        // enabled goes to the page content instead.
        val page = ReminderPage(
            item = item,
            draft = draft,
            comment = activeComment,
            error = snapshot.value.error,
            awaiting = hasActiveAttempt,
        )
        // contentKey is (generation, mode). A change to only the comment, error, awaiting flag or
        // draft fields updates the current page in place, while a new item or mode cross-fades
        // over 260 ms and animates the size. The unbounded, bottom-aligned wrap lets a taller
        // incoming page measure past the parent's height limit while its bottom edge stays put.
        AnimatedContent(
            targetState = page,
            modifier = Modifier.wrapContentHeight(
                align = Alignment.Bottom,
                unbounded = true,
            ),
            transitionSpec = {
                fadeIn(animationSpec = reminderTween()) togetherWith
                    fadeOut(animationSpec = reminderTween()) using
                    SizeTransform(
                        sizeAnimationSpec = { _, _ ->
                            reminderTween<IntSize>()
                        },
                    )
            },
            contentAlignment = Alignment.BottomCenter,
            label = "reminder-page",
            contentKey = { it.item.generation to it.draft.mode },
        ) { targetPage ->
            ReminderPageContent(
                targetPage,
                enabled,
                livePage,
                panelState,
                onDismiss,
                busy,
                localError,
                liveRevision,
                coroutineScope,
                runtime,
                binding,
                snapshot,
                maxHeight,
                sheetMode,
                dateRequest,
                requestRevision,
            )
        }
        // Placed after the page inside the Box, so the 2 dp bar is drawn over the page's bottom
        // edge while a save runs.
        if (busy.value) {
            LinearProgressIndicator(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(2.dp),
            )
        }
    }
}

/**
 * Applies transform to the draft for item's generation only when the panel is live and the live
 * page is exactly (generation, mode). Example: with live page ("g1", "snooze"), a call for mode
 * panel does nothing, so a tap from a page that is fading out cannot change the new page's draft.
 */
internal fun editPanelDraft(
    live: Boolean,
    item: NotificationItem,
    mode: String,
    livePage: State<Pair<String, String>>,
    drafts: MutableState<ReminderPanelState>,
    transform: (ReminderDraft) -> ReminderDraft,
) {
    if (live && pageOf(livePage) == (item.generation to mode)) {
        setPanel(drafts, panelOf(drafts).edit(item.generation, transform))
    }
}

/**
 * Runs action on Dispatchers.IO behind the shared busy flag, one action at a time per panel. The
 * flag is set before launching and cleared in finally, including on cancellation. The revision is
 * captured before launch so a result can be matched to the page that started it. Only a
 * NotificationMoveResult.Rejected result produces a message.
 */
internal fun <T> performAction(
    live: Boolean,
    item: NotificationItem,
    mode: String,
    scope: CoroutineScope,
    livePage: State<Pair<String, String>>,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
    runtime: NotificationRuntime,
    binding: String,
    action: () -> T,
) {
    // Ignore the tap when the panel is gone, the visible page is no longer this item's
    // (generation, mode) pair, or an action is already running.
    if (!live || pageOf(livePage) != (item.generation to mode) || isRunning(busy)) return
    setRunning(busy, true)
    setLocalError(localError, null)
    val revision = revisionOf(liveRevision)
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) { action() }
            // Any other result type ends the coroutine here without a message.
            val rejection = result as? NotificationMoveResult.Rejected ?: return@launch
            // Report the rejection only while the binding, revision and page are unchanged.
            if (runtime.state.value.binding != binding ||
                revisionOf(liveRevision) != revision ||
                pageOf(livePage) != (item.generation to mode)
            ) {
                return@launch
            }
            setLocalError(localError, rejection.reason.message)
        } catch (cancellation: CancellationException) {
            // Rethrown so that cancelling the scope is not reported as a save failure. finally
            // still clears busy.
            throw cancellation
        } catch (_: Exception) {
            // Any other exception, including a NumberFormatException thrown inside action, shows a
            // fixed Russian message saying the draft is kept and asking the user to retry.
            setLocalError(
                localError,
                "Не удалось сохранить действие. Черновик сохранён; попробуйте ещё раз.",
            )
        } finally {
            setRunning(busy, false)
        }
    }
}

/**
 * On a sub-page, returns to the panel page through editPanelDraft. On the panel page itself,
 * action runs with no live or page check.
 */
internal fun backOrRun(
    live: Boolean,
    item: NotificationItem,
    mode: String,
    livePage: State<Pair<String, String>>,
    drafts: MutableState<ReminderPanelState>,
    action: () -> Unit,
) {
    if (mode != "panel") editPanelDraft(live, item, mode, livePage, drafts) { it.copy(mode = "panel") } else action()
}

/**
 * Switches the draft back to panel, only while the page still matches.
 */
internal fun backToPanel(
    live: Boolean,
    item: NotificationItem,
    mode: String,
    livePage: State<Pair<String, String>>,
    drafts: MutableState<ReminderPanelState>,
) {
    editPanelDraft(live, item, mode, livePage, drafts) { it.copy(mode = "panel") }
}

internal fun submitReminder(
    runtime: NotificationRuntime,
    item: NotificationItem,
    binding: String,
    live: Boolean,
    mode: String,
    scope: CoroutineScope,
    livePage: State<Pair<String, String>>,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
    drafts: MutableState<ReminderPanelState>,
) {
    // performAction only launches the call, so the flag below is set at once, before any reply,
    // and only if the page still matches.
    performAction(live, item, mode, scope, livePage, busy, localError, liveRevision, runtime, binding) {
        runtime.business(item, "submit", binding = binding)
    }
    // Flag the open draft as submitting.
    editPanelDraft(live, item, mode, livePage, drafts) { it.copy(submitted = true) }
}

/**
 * Uses the same live and page gate as editPanelDraft, but runs an arbitrary action synchronously.
 */
internal fun runIfOnPage(
    live: Boolean,
    item: NotificationItem,
    mode: String,
    livePage: State<Pair<String, String>>,
    action: () -> Unit,
) {
    if (live && pageOf(livePage) == (item.generation to mode)) action()
}

internal fun moveItem(
    runtime: NotificationRuntime,
    item: NotificationItem,
    preset: String,
    binding: String,
    live: Boolean,
    mode: String,
    scope: CoroutineScope,
    livePage: State<Pair<String, String>>,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
) {
    performAction(live, item, mode, scope, livePage, busy, localError, liveRevision, runtime, binding) {
        // Read when the action runs on the IO thread, not at the tap.
        val observation = System.currentTimeMillis()
        val timezone = item.timezone
        // Without a loaded morning time, the preset target is computed with 09:00.
        runtime.move(
            item = item,
            target = NotificationReducer.target(preset, observation, timezone, runtime.morning ?: "09:00"),
            binding = binding,
        )
    }
}

/**
 * Opens the date dialog by storing a new ReminderDateRequest. It records the item, binding and
 * revision, with the draft's customTime as the fourth argument. Each call makes a new instance,
 * and belongs and clearRequest compare by identity, so a later request supersedes any earlier one.
 * Ignored when not live or while busy.
 */
internal fun requestDate(
    live: Boolean,
    busy: Boolean,
    item: NotificationItem,
    binding: String,
    revision: Long,
    draft: ReminderDraft,
    localError: MutableState<String?>,
    pending: MutableState<ReminderDateRequest?>,
) {
    if (!live || busy) return
    // Clears a stale error from the page as the dialog opens.
    setLocalError(localError, null)
    setDateRequest(
        pending,
        ReminderDateRequest(item, binding, revision, draft.customTime),
    )
}

internal fun saveText(
    binding: String,
    item: NotificationItem,
    draft: ReminderDraft,
    drafts: MutableState<ReminderPanelState>,
    runtime: NotificationRuntime,
    live: Boolean,
    mode: String,
    scope: CoroutineScope,
    livePage: State<Pair<String, String>>,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
) {
    // Prefer the stored draft for this generation under this binding, since the passed draft may be
    // older.
    val reminderDraft = panelOf(drafts).scopedTo(binding).drafts[item.generation] ?: draft
    // Falls back to the item's own text when the draft holds none.
    val text = reminderDraft.text ?: item.text
    // Blank text, or text over the task limit as counted by TaskTextLimits.count, sends nothing
    // and shows no error.
    if (text.isBlank() || TaskTextLimits.count(text) > TaskTextLimits.TASK) return

    performAction(live, item, mode, scope, livePage, busy, localError, liveRevision, runtime, binding) {
        // The copy carries the draft's editingVersion when it is set, otherwise the item's current
        // taskVersion.
        val snapshotItem = item.copy(
            taskVersion = reminderDraft.editingVersion ?: item.taskVersion,
        )
        runtime.business(
            snapshotItem,
            "edit_text",
            buildJsonObject { put("text", text) },
            binding,
        )
    }
}

internal fun submitDays(
    runtime: NotificationRuntime,
    item: NotificationItem,
    binding: String,
    days: String,
    minutes: String,
    live: Boolean,
    mode: String,
    scope: CoroutineScope,
    livePage: State<Pair<String, String>>,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
) {
    performAction(live, item, mode, scope, livePage, busy, localError, liveRevision, runtime, binding) {
        runtime.business(
            item,
            "submit",
            buildJsonObject {
                // toLong throws NumberFormatException for text such as "" or "1.5". It is thrown
                // inside action, so performAction reports the generic failure message.
                put("days", days.toLong())
                put("minutes", minutes.toLong())
            },
            binding,
        )
    }
}

internal fun answerAuthorization(
    item: NotificationItem,
    mode: String,
    runtime: NotificationRuntime,
    binding: String,
    live: Boolean,
    scope: CoroutineScope,
    livePage: State<Pair<String, String>>,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
) {
    // Authorization items map to "authorize" with approved = (mode == "approve"); other kinds
    // send the mode as the operation with an empty payload.
    val operation = if (item.kind == "authorization") "authorize" else mode
    // Example: kind membership with mode approve sends operation approve with an empty object.
    // Kind authorization with mode reject sends authorize with approved false.
    performAction(live, item, mode, scope, livePage, busy, localError, liveRevision, runtime, binding) {
        runtime.business(
            item,
            operation,
            buildJsonObject { if (operation == "authorize") put("approved", mode == "approve") },
            binding,
        )
    }
}

internal fun acceptItem(
    runtime: NotificationRuntime,
    item: NotificationItem,
    binding: String,
    live: Boolean,
    mode: String,
    scope: CoroutineScope,
    livePage: State<Pair<String, String>>,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
) {
    // Sends accept, gated by performAction.
    performAction(live, item, mode, scope, livePage, busy, localError, liveRevision, runtime, binding) {
        runtime.business(item, "accept", binding = binding)
    }
}

internal fun returnItem(
    runtime: NotificationRuntime,
    item: NotificationItem,
    binding: String,
    live: Boolean,
    mode: String,
    scope: CoroutineScope,
    livePage: State<Pair<String, String>>,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
) {
    // Sends return, gated by performAction.
    performAction(live, item, mode, scope, livePage, busy, localError, liveRevision, runtime, binding) {
        runtime.business(item, "return", binding = binding)
    }
}

internal fun approveAuthorization(
    runtime: NotificationRuntime,
    item: NotificationItem,
    binding: String,
    live: Boolean,
    mode: String,
    scope: CoroutineScope,
    livePage: State<Pair<String, String>>,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
) {
    // Always sends authorize with approved true, whatever mode holds.
    performAction(live, item, mode, scope, livePage, busy, localError, liveRevision, runtime, binding) {
        runtime.business(item, "authorize", buildJsonObject { put("approved", true) }, binding)
    }
}

/**
 * Tracking items first open the submit page to enter days and minutes. Other items are submitted
 * at once through submitReminder.
 */
internal fun submitOrEdit(
    item: NotificationItem,
    live: Boolean,
    mode: String,
    livePage: State<Pair<String, String>>,
    drafts: MutableState<ReminderPanelState>,
    runtime: NotificationRuntime,
    binding: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
) = if (item.tracking) {
    editPanelDraft(live, item, mode, livePage, drafts) {
        it.copy(mode = "submit")
    }
} else {
    submitReminder(
        runtime = runtime,
        item = item,
        binding = binding,
        live = live,
        mode = mode,
        scope = scope,
        livePage = livePage,
        busy = busy,
        localError = localError,
        liveRevision = liveRevision,
        drafts = drafts,
    )
}

internal fun declineAction(
    runtime: NotificationRuntime,
    item: NotificationItem,
    mode: String,
    live: Boolean,
    binding: String,
    scope: CoroutineScope,
    livePage: State<Pair<String, String>>,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
) {
    // Sends runtime.decline through performAction, so it is ignored while busy or off the page.
    performAction(
        live = live,
        item = item,
        mode = mode,
        scope = scope,
        livePage = livePage,
        busy = busy,
        localError = localError,
        liveRevision = liveRevision,
        runtime = runtime,
        binding = binding,
    ) { runtime.decline(item, binding) }
}

// A date request is still current only while it is the selected one and matches the
// runtime binding, the visible revision and an open snooze panel for its item.
internal fun belongs(
    request: ReminderDateRequest,
    runtime: NotificationRuntime,
    selection: MutableState<ReminderDateRequest?>,
    liveRevision: State<Long>,
    liveEnabled: State<Boolean>,
    livePage: State<Pair<String, String>>,
) = selection.value === request &&
    request.binding == runtime.state.value.binding &&
    request.revision == liveRevision.value &&
    liveEnabled.value &&
    livePage.value == request.item.generation to "snooze"

/**
 * Clears the selection only if request still belongs, so a dismiss from an outdated dialog cannot
 * clear a newer request.
 */
internal fun clearIfBelongs(
    request: ReminderDateRequest,
    runtime: NotificationRuntime,
    selection: MutableState<ReminderDateRequest?>,
    liveRevision: State<Long>,
    liveEnabled: State<Boolean>,
    livePage: State<Pair<String, String>>,
) { if (belongs(request, runtime, selection, liveRevision, liveEnabled, livePage)) selection.value = null }

/**
 * Stores the typed time as customTime in the draft for the request's item, so a later requestDate
 * starts the dialog from it. It relies on belongs instead of editPanelDraft's page test, and
 * belongs requires the snooze page.
 */
internal fun onTextChanged(
    request: ReminderDateRequest,
    runtime: NotificationRuntime,
    panel: MutableState<ReminderPanelState>,
    selection: MutableState<ReminderDateRequest?>,
    liveRevision: State<Long>,
    liveEnabled: State<Boolean>,
    livePage: State<Pair<String, String>>,
    value: String,
) {
    if (belongs(request, runtime, selection, liveRevision, liveEnabled, livePage)) panel.value = panel.value.edit(request.item.generation) { it.copy(customTime = value) }
}

/**
 * Lines under the date dialog: the local error, and then, while an unconfirmed attempt exists for
 * the same subject, a notice and a retry-check button bound to runtime.retryPending. The button is
 * disabled while busy.
 */
@Composable
internal fun ReminderStatusLines(
    runtime: NotificationRuntime,
    localError: MutableState<String?>,
    state: State<NotificationSnapshot>,
    request: ReminderDateRequest,
    busy: MutableState<Boolean>,
) {
    localError.value?.let {
        Text(it, color = MaterialTheme.colorScheme.error)
    }
    if (state.value.attempts.any {
            it.item.subjectId == request.item.subjectId && it.phase != "conflict"
        }
    ) {
        Text("Сначала получите результат предыдущей команды. Выбор сохранён в этом окне.")
        TextButton(
            onClick = remember(runtime) { runtime::retryPending },
            enabled = !busy.value,
        ) { Text("Повторить проверку") }
    }
}

/**
 * Saves the picked date. It re-checks belongs and busy at tap time, then sets busy and clears the
 * error synchronously, so a second tap in the same frame is ignored. It then calls
 * saveReminderDate in scope with the selection and live holders. busy is handed over as running
 * and is not cleared here.
 */
internal fun onOptionSelected(
    scope: CoroutineScope,
    request: ReminderDateRequest,
    runtime: NotificationRuntime,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    selection: MutableState<ReminderDateRequest?>,
    liveRevision: State<Long>,
    liveEnabled: State<Boolean>,
    livePage: State<Pair<String, String>>,
    selected: String,
) {
    if (
        belongs(request, runtime, selection, liveRevision, liveEnabled, livePage) &&
        !busy.value
    ) {
        busy.value = true
        localError.value = null
        scope.launch {
            saveReminderDate(
                picker = request,
                runtime = runtime,
                selected = selected,
                dateRequest = selection,
                localError = localError,
                running = busy,
                liveRevision = liveRevision,
                liveEnabled = liveEnabled,
                livePage = livePage,
            )
        }
    }
}

/**
 * Clears only if the selection is still this exact instance.
 */
internal fun clearRequest(
    request: ReminderDateRequest,
    selection: MutableState<ReminderDateRequest?>,
) { if (selection.value === request) selection.value = null }

/**
 * One spec for reminder motion: 260 ms with FastOutSlowInEasing. It is generic, so it serves both
 * Float alphas and IntSize sizes.
 */
internal fun <T> reminderTween() = tween<T>(durationMillis = 260, easing = FastOutSlowInEasing)

/**
 * Lays the buttons out in one row at equal widths through weight 1. For example, three buttons
 * each take a third of the row. The index becomes order, so each reveal starts 35 ms after the
 * previous one, and allowed enables or disables all buttons together.
 */
@Composable
internal fun ReminderButtonRow(buttons: List<ReminderButton>, allowed: Boolean) {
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
                order = index,
                onClick = button.action,
            )
        }
    }
}

/**
 * Turns a downward pull past the top of the scroll content into a close. Overscroll that the inner
 * scroll did not consume is summed while enabled. When the finger lifts, a sum of at least 48 dp
 * (132 px at density 2.75) calls close. enabled and close are read through rememberUpdatedState,
 * so the connection is rebuilt only when the pixel threshold changes. The modifier must sit
 * outside the scrollable it watches.
 */
@Composable
internal fun reminderDismissGesture(enabled: Boolean, close: () -> Unit): Modifier {
    val updatedClose by rememberUpdatedState(close)
    val gestureEnabled by rememberUpdatedState(enabled)
    val thresholdPx = with(LocalDensity.current) {
        48.dp.toPx()
    }
    val connection = remember(thresholdPx) {
        object : NestedScrollConnection {
            /**
             * Pull accumulated in pixels during one gesture, reset at every fling.
             */
            var distance = 0f

            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // Scrolling back up resets the accumulated pull.
                if (available.y < 0f) distance = 0f
                return Offset.Zero
            }

            /**
             * Called after the inner scroll has taken its share. At the top of the content, a
             * downward drag leaves positive available.y, and that is what gets counted. Only
             * direct user drags count, not fling motion.
             */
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

            /**
             * Runs when the finger lifts, before the fling. The distance resets whatever the
             * outcome, and zero velocity is returned so the fling still reaches the scroll
             * content.
             */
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

// Draws a tappable icon with its label and plays a reveal animation on first show.
@Composable
internal fun ReminderAction(
    label: String,
    iconRes: Int,
    tint: Color,
    enabled: Boolean,
    modifier: Modifier,
    order: Int,
    highlighted: Boolean = false,
    onClick: () -> Unit,
) {
    // 0 is hidden and offset, 1 is in place. It starts at 0 each time the action enters
    // composition.
    val reveal = remember { Animatable(0f) }
    val view = LocalView.current
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    LaunchedEffect(Unit) {
        // A scale of 0 means animations are turned off, so the button snaps into place.
        val durationScale = coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f
        if (durationScale == 0f) {
            reveal.snapTo(1f)
        } else {
            // Staggered by order: order 0 waits 260 ms and order 4 waits 400 ms, both multiplied
            // by the duration scale.
            delay(((260 + order * 35) * durationScale).toLong())
            reveal.animateTo(1f, reminderTween())
        }
    }
    // The whole column is the tap target, at least 48 dp tall. A tick haptic plays before onClick,
    // and merged semantics announce the label once.
    Column(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clickable(
                enabled = enabled,
                onClickLabel = label,
                onClick = {
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    onClick()
                },
            )
            .semantics(mergeDescendants = true) { contentDescription = label },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .graphicsLayer {
                    // The remaining fraction drives the offset. The icon starts 24 dp right and a
                    // full screen height down, and the vertical offset shrinks with the square of
                    // remaining. For example, reveal 0.5 gives 12 dp right and a quarter screen
                    // height down.
                    val remaining = 1f - reveal.value
                    translationX = 24.dp.toPx() * remaining
                    translationY = screenHeight.toPx() * remaining * remaining
                    alpha = reveal.value
                }
                .shadow(elevation = 5.dp, shape = CircleShape)
                .background(
                    color = if (highlighted) {
                        // Highlighted buttons, such as the snooze presets, get the surface color.
                        MaterialTheme.colorScheme.surface
                    } else {
                        ElmevioColors.softGray
                    },
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The label carries the meaning, so the icon has no content description. When
            // disabled, the tint switches to ElmevioColors.disabled.
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = if (enabled) tint else ElmevioColors.disabled,
            )
        }
        // Uses labelSmall one sp smaller.
        Text(
            text = label,
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = (MaterialTheme.typography.labelSmall.fontSize.value - 1).sp,
            ),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Draws one page. At the top are the header, the text and the status lines. Below them is the body
 * for the draft's mode: snooze presets, text edit, tracked-time submission, a single confirm
 * button for approve, reject, accept, return or submit, or the action row on the panel page. Draft
 * changes go through editPanelDraft and runtime calls through performAction, both with this page's
 * mode, so taps from a page that is leaving do nothing.
 */
@Composable
internal fun AnimatedContentScope.ReminderPageContent(
    page: ReminderPage,
    enabled: Boolean,
    livePage: State<Pair<String, String>>,
    panelState: MutableState<ReminderPanelState>,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    localError: MutableState<String?>,
    liveRevision: State<Long>,
    scope: CoroutineScope,
    runtime: NotificationRuntime,
    binding: String,
    snapshot: State<NotificationSnapshot>,
    maxHeight: Dp,
    sheetMode: Boolean,
    dateRequest: MutableState<ReminderDateRequest?>,
    requestRevision: Long,
) {

    val item = page.item
    val draft = page.draft
    // Drafts left in edit mode reopen on the action panel.
    val mode = draft.mode.takeIf { it != "edit" } ?: "panel"
    val days = draft.days
    val minutes = draft.minutes
    // True only while the sheet is open and the live page names this item's generation and
    // mode. Back handling, the dismiss gesture and every action are gated on it.
    val isActivePage = enabled && livePage.value == item.generation to mode

    // Back on a sub-page returns to the panel page, and on the panel page it closes the sheet. It
    // is disabled while the page is inactive, so a leaving page does not swallow back presses.
    BackHandler(enabled = isActivePage) {
        if (mode != "panel") editPanelDraft(enabled, item, mode, livePage, panelState) { it.copy(mode = "panel") } else onDismiss()
    }
    // Actions stay locked while the page is inactive, a save runs, or an attempt for this subject is unconfirmed.
    val isLocked = if (isActivePage && !busy.value) {
        snapshot.value.attempts.any { it.item.subjectId == item.subjectId && it.phase != "conflict" }
    } else true
    // Snooze is offered only when item.canPlan holds and the item is personal or the reducer marks
    // it as a request.
    val planningAllowed = item.canPlan && (item.kind == "personal" || NotificationReducer.isRequest(item))

    // Clears the local error on entering the page and whenever the generation or mode changes, so
    // an error from one page does not show on another.
    LaunchedEffect(item.generation, mode) { localError.value = null }

    // The dismiss gesture wraps the vertical scroll, so it receives only the pull the scroll could
    // not use. System bar and keyboard insets are added inside the scroll only in sheet mode.
    Column(
        Modifier.fillMaxWidth().heightIn(max = maxHeight)
            .then(
                if (sheetMode) reminderDismissGesture(isActivePage) {
                    // Re-reads the live page when the gesture fires, because isActivePage
                    // was captured at composition and may be stale by then.
                    if (enabled && livePage.value == item.generation to mode) onDismiss()
                } else Modifier
            )
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .then(if (sheetMode) Modifier.navigationBarsPadding().imePadding() else Modifier),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Returned executions show the item's own title. Other items show a fixed reminder
            // heading.
            Text(if (item.reason == "execution_returned") item.title() else "Напоминание ElmevioTask", Modifier.weight(1f), color = ElmevioColors.secondary, style = MaterialTheme.typography.labelMedium)
            Icon(painterResource(R.drawable.ic_reminder_alert), null, Modifier.size(20.dp), tint = ElmevioColors.error)
        }
        Column {
            Text(item.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
            page.comment?.let { Text(it, color = ElmevioColors.secondary, style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp, lineHeight = 21.sp)) }
        }
        page.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        localError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        snapshot.value.statusText?.let { Text(it) }
        if (page.awaiting) Text("Команда сохранена. Ожидаем ответа сервера; при неизвестном результате повторится прежняя команда.")
        // Shows a progress line for the first unconfirmed submit or accept attempt of this
        // subject, with different submit text for self tasks. Other actions show no line.
        snapshot.value.attempts.firstOrNull { it.item.subjectId == item.subjectId && it.phase != "conflict" }?.let { attempt ->
            when (attempt.action) {
                "submit" -> Text(if (attempt.item.selfTask == true) "Завершаем задачу — сервер ещё не подтвердил." else "Сдаём на приёмку — сервер ещё не подтвердил.")
                "accept" -> Text("Принимаем результат — сервер ещё не подтвердил.")
            }
        }
        if (mode == "snooze") {
            Text("Переносим ваше напоминание и повтор запроса. Общий срок, чужие планы и решение не меняются.")
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                // Each preset label pairs with the key sent to runtime.snooze, and the icon list
                // is indexed in the same order, so the two lists must stay aligned. The tomorrow
                // preset is enabled only when runtime.morning is loaded.
                listOf("15 мин" to "15m", "1 час" to "1h", "3 часа" to "3h", "Завтра" to "tomorrow").forEachIndexed { index, (label, preset) ->
                    val icon = listOf(R.drawable.ic_reminder_15m, R.drawable.ic_reminder_1h, R.drawable.ic_reminder_3h, R.drawable.ic_reminder_tomorrow)[index]
                    ReminderAction(label, icon, ElmevioColors.warning, planningAllowed && !isLocked && (preset != "tomorrow" || runtime.morning != null), Modifier.weight(1f), index, true) {
                        // Each preset calls runtime.snooze with its key through performAction, so
                        // a second tap during a save is ignored.
                        performAction(enabled, item, mode, scope, livePage, busy, localError, liveRevision, runtime, binding) { runtime.snooze(item, preset, binding) }
                    }
                }
                // Order 4 continues the reveal stagger after the four presets.
                ReminderAction("Другое", R.drawable.ic_reminder_other, ElmevioColors.warning, planningAllowed && !isLocked, Modifier.weight(1f), 4, true) {
                    // Re-checked on click because the enabled flag may be stale. It opens the date
                    // dialog for this item.
                    if (isActivePage && !isLocked) {
                        // Records requestRevision, which belongs later compares with liveRevision,
                        // so a new revision from the caller drops the dialog.
                        requestDate(enabled, busy.value, item, binding, requestRevision, draft, localError, dateRequest)
                    }
                }
            }
            // Explains that the tomorrow preset needs the morning time loaded first.
            if (runtime.morning == null) Text("Для «Завтра» сначала загрузите личное Утро")
            TextButton({ editPanelDraft(enabled, item, mode, livePage, panelState) { it.copy(mode = "panel") } }) { Icon(painterResource(R.drawable.ic_reminder_bell), null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("К действиям") }
        } else if (mode == "edit") {
            // Shows the draft's text, or the item's own text when the draft has none. The counter
            // compares TaskTextLimits.count with TaskTextLimits.TASK.
            val draftText = draft.text ?: item.text
            // Each keystroke is stored in the draft through editPanelDraft. When locked, the field
            // is read-only and the draft is kept.
            OutlinedTextField(draftText, { value -> editPanelDraft(enabled, item, mode, livePage, panelState) { it.copy(text = value) } }, Modifier.fillMaxWidth(), readOnly = isLocked, label = { Text("Текст") }, supportingText = { Text("${TaskTextLimits.count(draftText)}/${TaskTextLimits.TASK}") }, minLines = 2)
            if (!item.canEditText) Text("Редактирование недоступно по текущим правам. Черновик оставлен для копирования.")
            // When the task's version has moved past the one the draft was started from, a notice
            // asks the user to compare texts, and the button adopts the current version for the
            // next save.
            if (!isLocked && draft.editingVersion != null && draft.editingVersion != item.taskVersion) {
                Text("Задача изменилась. Сверьте текст выше со своим черновиком перед повтором.")
                TextButton({ editPanelDraft(enabled, item, mode, livePage, panelState) { it.copy(editingVersion = item.taskVersion) } }) { Text("Повторить с текущей версии") }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { editPanelDraft(enabled, item, mode, livePage, panelState) { it.copy(mode = "panel") } }, modifier = Modifier.weight(1f).heightIn(min = 48.dp)) { Text("Отмена") }
                // Enabled only with edit rights, while unlocked, and with text that is not blank
                // and within the limit, the same text checks saveText applies.
                Button(onClick = { performAction(enabled, item, mode, scope, livePage, busy, localError, liveRevision, runtime, binding) { runtime.editText(item, draft, binding) } }, modifier = Modifier.weight(1f).heightIn(min = 48.dp), enabled = !isLocked && item.canEditText && draftText.isNotBlank() && TaskTextLimits.count(draftText) <= TaskTextLimits.TASK) { Text("Сохранить") }
            }
        } else if (mode == "submit" && item.tracking) {
            Text("Фактическое время")
            OutlinedTextField(days, { value -> editPanelDraft(enabled, item, mode, livePage, panelState) { it.copy(days = value) } }, label = { Text("Дни") })
            OutlinedTextField(minutes, { value -> editPanelDraft(enabled, item, mode, livePage, panelState) { it.copy(minutes = value) } }, label = { Text("Минуты") })
            // Enabled only when both fields parse as whole numbers in range: days 0 to 1,000,000
            // and minutes 0 to 100,000,000. For example, "2" and "30" pass. "", "-1" or "1.5" give
            // null or an out-of-range value, and a null Long is never in a range, so the button
            // stays disabled.
            Button(onClick = { performAction(enabled, item, mode, scope, livePage, busy, localError, liveRevision, runtime, binding) { runtime.submit(item, days, minutes, binding) } }, enabled = !isLocked && item.canComplete && (days.toLongOrNull() in 0L..1_000_000L) && (minutes.toLongOrNull() in 0L..100_000_000L)) { Text("Завершить задачу") }
            TextButton(onClick = { editPanelDraft(enabled, item, mode, livePage, panelState) { it.copy(mode = "panel") } }) { Text("К действиям") }
        } else if (mode in setOf("approve", "reject", "accept", "return", "submit")) {
            // submit reaches the else branch and reads as done. The wording for reject and approve
            // depends on whether the item is a membership.
            val label = when (mode) {
                "accept" -> "Принять"
                "reject" -> if (item.kind == "membership") "Отклонить" else "Отказать"
                "return" -> "Вернуть"
                "approve" -> if (item.kind == "membership") "Одобрить" else "Согласовать"
                else -> "Выполнено"
            }
            // submit also needs canComplete.
            Button(onClick = { performAction(enabled, item, mode, scope, livePage, busy, localError, liveRevision, runtime, binding) { runtime.respond(item, mode, binding) } }, enabled = !isLocked && (mode != "submit" || item.canComplete)) { Text(label) }
            TextButton({ editPanelDraft(enabled, item, mode, livePage, panelState) { it.copy(mode = "panel") } }) { Text("К действиям") }
        } else {
            // Builds the panel buttons in a fixed order: snooze when planning is allowed, then
            // kind-specific actions, then done for personal items that can be completed, with
            // decline last for every kind. Acceptance actions and authorization approval act at
            // once, while membership approval and both reject buttons open a confirmation page
            // first. Example: an acceptance item without planning gets Accept, Return and Decline.
            val actions = buildList {
                if (planningAllowed) add(ReminderButton("Отложить", R.drawable.ic_reminder_bell, ElmevioColors.warning) { editPanelDraft(enabled, item, mode, livePage, panelState) { it.copy(mode = "snooze") } })
                if (item.kind == "acceptance") {
                    add(ReminderButton("Принять", R.drawable.ic_reminder_done, ElmevioColors.success) { performAction(enabled, item, mode, scope, livePage, busy, localError, liveRevision, runtime, binding) { runtime.accept(item, binding) } })
                    add(ReminderButton("Вернуть", R.drawable.ic_reminder_return, ElmevioColors.accent) { performAction(enabled, item, mode, scope, livePage, busy, localError, liveRevision, runtime, binding) { runtime.returnExecution(item, binding) } })
                }
                if (item.kind == "authorization") {
                    add(ReminderButton("Согласовать", R.drawable.ic_reminder_done, ElmevioColors.success) { performAction(enabled, item, mode, scope, livePage, busy, localError, liveRevision, runtime, binding) { runtime.approve(item, binding) } })
                    add(ReminderButton("Отказать", R.drawable.ic_reminder_dismiss, ElmevioColors.error) { editPanelDraft(enabled, item, mode, livePage, panelState) { it.copy(mode = "reject") } })
                }
                if (item.kind == "membership") {
                    add(ReminderButton("Одобрить", R.drawable.ic_reminder_done, ElmevioColors.success) { editPanelDraft(enabled, item, mode, livePage, panelState) { it.copy(mode = "approve") } })
                    add(ReminderButton("Отказать", R.drawable.ic_reminder_dismiss, ElmevioColors.error) { editPanelDraft(enabled, item, mode, livePage, panelState) { it.copy(mode = "reject") } })
                }
                // Tracking items open the time page, and others submit at once, through
                // submitOrEdit.
                if (item.kind == "personal" && item.canComplete) add(ReminderButton("Выполнено", R.drawable.ic_reminder_done, ElmevioColors.success) {
                    submitOrEdit(item, enabled, mode, livePage, panelState, runtime, binding, scope, busy, localError, liveRevision)
                })
                add(ReminderButton("Отклонить", R.drawable.ic_reminder_dismiss, ElmevioColors.error) {
                    performAction(enabled, item, mode, scope, livePage, busy, localError, liveRevision, runtime, binding) { runtime.decline(item, binding) }
                })
            }
            // A locked page shows all its buttons disabled rather than hiding them.
            ReminderButtonRow(actions, !isLocked)
        }
        // Shown when any attempt, for any subject, has phase unknown. It calls runtime.retry
        // directly, without the busy gate.
        if (snapshot.value.attempts.any { it.phase == "unknown" }) TextButton(runtime::retry) { Text("Повторить при сетевой готовности") }
    }
}

/**
 * Reads the live (generation, mode) pair at call time, which lets callbacks captured earlier
 * compare against the current page.
 */
internal fun pageOf(page: State<Pair<String, String>>): Pair<String, String> = page.value

internal fun panelOf(panel: MutableState<ReminderPanelState>): ReminderPanelState = panel.value

internal fun setPanel(panel: MutableState<ReminderPanelState>, value: ReminderPanelState) {
    panel.value = value
}

internal fun isRunning(busy: MutableState<Boolean>): Boolean = busy.value

internal fun setRunning(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

internal fun setLocalError(localError: MutableState<String?>, value: String?) {
    localError.value = value
}

/**
 * Read at call time, so performAction can compare the revision at launch with the one when the
 * result arrives.
 */
internal fun revisionOf(revision: State<Long>): Long = revision.value

internal fun setDateRequest(pending: MutableState<ReminderDateRequest?>, value: ReminderDateRequest) {
    pending.value = value
}
