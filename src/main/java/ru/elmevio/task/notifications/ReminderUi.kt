package ru.elmevio.task.notifications

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Shows the due panel reminders in a modal bottom sheet. The last non-empty list stays
// presented while the sheet hides, and the close counter recreates the sheet after each close.
@Composable
fun NotificationPanelHost(runtime: NotificationRuntime) {
    val state by runtime.state.collectAsStateWithLifecycle()
    val visibleItems = NotificationReducer.visible(state).filter { it.generation in state.panel && it.dueAtMs <= System.currentTimeMillis() }
    if (!runtime.panelActivity) {
        // A new binding resets the presented list and the window session.
        key(state.binding) {
            val presented = remember { mutableStateOf(visibleItems) }
            // Only non-empty lists are copied, so the sheet keeps its content while the hide
            // animation runs.
            SideEffect { if (visibleItems.isNotEmpty()) presented.value = visibleItems }
            if (presented.value.isNotEmpty()) {
                val sessionId = remember { UUID.randomUUID().toString() }
                DisposableEffect(sessionId) {
                    runtime.panelWindow(sessionId, true)
                    onDispose { runtime.panelWindow(sessionId, false) }
                }
                val counter = remember { mutableLongStateOf(0L) }
                val snapshot = counter.longValue
                val receipt = ReminderPanelCloseReceipt(state.binding, presented.value.map { it.generation }.toSet())
                // The close action is rebuilt whenever the receipt or counter changes, so it
                // always carries the generations currently presented.
                val close = remember(runtime, receipt, snapshot) {
                    {
                        closePanel(runtime, receipt, snapshot, counter, presented)
                    }
                }
                // Each counter bump discards the sheet state and scope, so the next sheet starts
                // hidden instead of reusing the closed one.
                key(counter.longValue) {
                    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
                    val scope = rememberCoroutineScope()
                    // Keyed on emptiness alone, so content changes within a non-empty list do not
                    // restart show.
                    LaunchedEffect(visibleItems.isEmpty()) {
                        if (visibleItems.isNotEmpty()) {
                            sheet.show()
                        } else {
                            sheet.hide()
                            presented.value = emptyList()
                        }
                    }
                    ModalBottomSheet(
                        onDismissRequest = close,
                        sheetState = sheet,
                        modifier = Modifier.semantics { dismiss { dismissSheet(scope, sheet, close) } },
                        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
                    ) {
                        val renderItems = visibleItems
                        ReminderContent(
                            runtime,
                            renderItems.ifEmpty { presented.value },
                            "panel",
                            allowMinimize = renderItems.isNotEmpty(),
                            onMinimize = close
                        )
                    }
                }
            }
        }
    }
}

private fun closePanel(
    runtime: NotificationRuntime,
    receipt: ReminderPanelCloseReceipt,
    snapshot: Long,
    counter: MutableLongState,
    presented: MutableState<List<NotificationItem>>
) {
    val closed = runtime.closePresented(receipt)
    // Only the first close from a given sheet instance bumps the counter; a repeat call, or one
    // from a sheet built under an older counter, still reports the receipt but changes nothing
    // here.
    if (counter.longValue == snapshot) {
        if (closed) presented.value = emptyList()
        counter.longValue += 1L
    }
}

/**
 * Returns true to mark the dismiss action handled; close runs only after hide finishes.
 */
private fun dismissSheet(scope: CoroutineScope, sheet: SheetState, close: () -> Unit): Boolean {
    scope.launch {
        sheet.hide()
        close()
    }
    return true
}
