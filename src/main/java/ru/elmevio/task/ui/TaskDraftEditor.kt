/*
 * Edits a task's text, access mode and due value in a full-window dialog hosting a
 * TaskBottomSheet. The edits live in a TaskEditorSession keyed on the task id. Each field writes a
 * copied draft back to session.draft, and the save button hands actions.onEditDraft to the
 * session. When actions reports a saved command id and task id, receiveSuccess may set saved,
 * which tells the sheet to dismiss.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskAccessMode
import ru.elmevio.task.model.TaskTextLimits

/**
 * The task's draft in a bottom sheet over the screen: text, access and due date saved together as
 * one edit_draft command. The sheet closes once that command succeeds.
 */
@Composable
internal fun TaskDraftEditor(task: Task, busy: Boolean, actions: TaskModelUiActions, onDismiss: () -> Unit) {
    // Keyed on task.id: a different task starts a fresh session from its own data, while
    // recompositions for the same task keep unsaved edits.
    val session = remember(task.id) { TaskEditorSession(TaskEditorDraft.from(task)) }
    // It resets along with the session when the task id changes.
    var saved by remember(task.id) { mutableStateOf(false) }
    // Reruns whenever either saved id changes and gives the pair to receiveSuccess, along with the
    // callback that sets saved.
    LaunchedEffect(actions.savedDraftCommandId, actions.savedDraftTaskId) {
        session.receiveSuccess(actions.savedDraftCommandId, actions.savedDraftTaskId) { saved = true }
    }
    // usePlatformDefaultWidth false lets the sheet span the whole window width, and
    // decorFitsSystemWindows false lets it draw behind the system bars.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        TaskBottomSheet(
            peekHeight = 96.dp,
            onDismiss = onDismiss,
            dismissWhenReady = saved,
            header = { close ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Изменение задачи", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    // It calls the sheet's close lambda rather than onDismiss directly, so closing
                    // goes through the sheet.
                    TextButton(onClick = close) { Text("Закрыть") }
                }
            },
        ) { _, _ ->
            val draft = session.draft
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The limit is only displayed here, while draft.valid decides whether the save
                // button is enabled.
                OutlinedTextField(
                    draft.text, { session.draft = draft.copy(text = it) }, Modifier.fillMaxWidth(),
                    label = { Text("Текст черновика") },
                    supportingText = { TaskInputLimit(draft.text, TaskTextLimits.TASK) },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only these two modes are offered, and the chip equal to draft.mode shows as
                    // selected.
                    listOf(TaskAccessMode.WORK, TaskAccessMode.PRIVATE).forEach { mode ->
                        FilterChip(draft.mode == mode, { session.draft = draft.copy(mode = mode) }, { Text(accessModeLabel(mode)) })
                    }
                }
                // A blank entry is stored as null, meaning no due value. Anything else, such as
                // "2026-12-16T09:00", is kept exactly as typed with no parsing here.
                OutlinedTextField(
                    draft.due.orEmpty(), { session.draft = draft.copy(due = it.ifBlank { null }) }, Modifier.fillMaxWidth(),
                    label = { Text("Срок (ГГГГ-ММ-ДДTЧЧ:ММ)") }, singleLine = true,
                )
                // The confirmation row appears only while the draft reports expandsAccess.
                if (draft.expandsAccess) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // It is checked when confirmedMode equals the current mode. Ticking stores
                        // the mode and unticking stores null. If the mode changes after ticking,
                        // the two no longer match and the box shows unticked again.
                        Checkbox(draft.confirmedMode == draft.mode, { session.draft = draft.copy(confirmedMode = draft.mode.takeIf { _ -> it }) })
                        Text("Открыть задачу команде")
                    }
                }
                // Save needs all four conditions: not busy, a changed draft, a valid draft and no
                // pending confirmation.
                Button(
                    onClick = { session.save(actions.onEditDraft) },
                    enabled = !busy && draft.changed && draft.valid && !draft.needsConfirmation,
                ) { Text("Сохранить черновик") }
            }
        }
    }
}
