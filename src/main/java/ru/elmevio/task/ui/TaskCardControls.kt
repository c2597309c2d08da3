/*
 * Builds the expanded task card and its dialogs in Compose. TaskModelControls takes the busy flag
 * from ElmevioTaskUiState, pending writes and callbacks from TaskModelUiActions, and per-task
 * rights from task.actionRights. For each task id it keeps a TaskDetailPanels, which decides the
 * open child editor and panels, and a TaskInlineTextSession, which runs inline text edits. Every
 * user action leaves through an actions callback: onCommand with a command name and an empty JSON
 * object, onSaveText, onSaveField or onSendMessage. The lower-case functions at the end are bodies
 * for the holder classes; each takes the captured values plus composer and changed and runs inside
 * composeFromHolder.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import ru.elmevio.task.model.PlanningTimes
import ru.elmevio.task.model.TaskAccessMode
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.buildJsonObject
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskActionRights
import ru.elmevio.task.model.TaskLinkPolicy
import ru.elmevio.task.model.TaskTextLimits
import ru.elmevio.task.model.TaskTimePolicy
import ru.elmevio.task.model.TaskWorkReport
import ru.elmevio.task.model.UserProfile
import ru.elmevio.task.ui.theme.ElmevioColors
import ru.elmevio.task.viewmodel.ElmevioTaskUiState
import ru.elmevio.task.viewmodel.TaskPermissions

/** Counter under a text field: "12 / 500", with a warning once the limit is passed. */
@Composable
fun TaskInputLimit(text: String, limit: Int) {
    // Label and colour both come from TaskTextLimits, so the counter turns to the error colour
    // exactly when within reports false.
    Text(
        TaskTextLimits.label(text, limit),
        color = if (TaskTextLimits.within(text, limit)) ElmevioColors.Secondary else ElmevioColors.Error,
    )
}

/** Label of a local due date-time ("2026-12-16T18:00" gives "16.12.2026 18:00"); null is no due date. */
fun formatTaskLocal(value: String?): String = value?.let {
    // Locale.ROOT keeps digits the same on every device. LocalDateTime.parse accepts only an ISO
    // local date-time, so a value with an offset, or any other text, fails and is returned
    // unchanged.
    runCatching { LocalDateTime.parse(it).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.ROOT)) }
        .getOrDefault(it)
} ?: "Без срока"

/**
 * Takes the first profile with an equal uid; with no match the generic participant label is shown,
 * so unknown users still get a readable line.
 */
private fun List<UserProfile>.nameOf(uid: String?): String =
    firstOrNull { it.uid == uid }?.surname ?: "Участник"

/**
 * ZoneId.of throws for an unknown zone id, and runCatching then falls back to Date.toString, which
 * uses the JVM default zone and format.
 */
private fun formatDate(date: Date, zone: String): String =
    runCatching {
        date.toInstant().atZone(ZoneId.of(zone)).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.ROOT))
    }.getOrDefault(date.toString())

/**
 * The expanded task card: text editing, roles and plan editors, due date, authorization and
 * acceptance decisions, emergency close, history, discussion and the task link.
 */
@Composable
fun TaskModelControls(
    task: Task,
    state: ElmevioTaskUiState,
    permissions: TaskPermissions,
    actions: TaskModelUiActions,
) {
    // busy is the screen-wide flag and pending marks an unconfirmed task write; most buttons below
    // need both to be false.
    val busy = state.isBusy
    val pending = actions.hasPendingWrite
    // rights may be null; every == true check below then treats the right as absent.
    val rights = task.actionRights
    // Keyed on task.id, so open panels, drafts and the inline edit session are dropped and rebuilt
    // when the card shows another task instead of carrying over.
    val panels = remember(task.id) { TaskDetailPanels(task.id) }
    val session = remember(task.id) { TaskInlineTextSession(task.id) }
    // Local dialog flags, also reset per task id; the due, rejection and draft dialogs are tracked
    // here, apart from the child editor in panels.
    var dueOpen by remember(task.id) { mutableStateOf(false) }
    var rejecting by remember(task.id) { mutableStateOf(false) }
    var draftOpen by remember(task.id) { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // Runs again whenever textWriteResult changes and hands the new value to the session, which is
    // how a save result reaches the inline editor.
    LaunchedEffect(actions.textWriteResult) { session.receive(actions.textWriteResult) }
    // Keyed on both ids, so a new command for this task, or the same command id for another task,
    // is delivered to panels again.
    LaunchedEffect(actions.sentMessageCommandId, actions.sentMessageTaskId) {
        panels.receiveMessageSuccess(actions.sentMessageCommandId, actions.sentMessageTaskId)
    }
    // != false lets null rights through, so text editing then depends only on
    // permissions.canEditContent; when rights exist, both must allow it.
    val canEditText = permissions.canEditContent && rights?.canEditContent != false
    Column(Modifier.fillMaxWidth().padding(start = 12.dp, bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        TaskTextEditor(task, session, actions, canEditText, busy)
        session.error?.let { Text(it, color = ElmevioColors.Error) }
        if (task.description.isNotBlank()) Text(task.description, style = MaterialTheme.typography.bodyMedium)
        // Each role line opens its editor when the rights allow it.
        TaskRoleLine("Автор", state.users.nameOf(task.creatorId), false) {}
        TaskRoleLine("Исполнитель", state.users.nameOf(task.assigneeId), rights?.canChangeAssignee == true && !busy) {
            panels.open(TaskDetailChild.ASSIGNEE)
        }
        TaskRoleLine(
            "Принимает", state.users.nameOf(task.effectiveApproverId),
            (rights?.canChangeAcceptor == true || rights?.canDelegateAcceptance == true) && !busy,
        ) { panels.open(TaskDetailChild.ACCEPTOR) }
        // Prefers the list of authorizers; when it is empty the single authorizationUserId is
        // used, and when that is null too the line shows a dash. An empty list plus one id gives
        // one name. The click opens the authorizers editor when the user may set them, otherwise
        // the delegation editor.
        TaskRoleLine(
            "Согласует",
            task.authorizationUserIds.ifEmpty { listOfNotNull(task.authorizationUserId) }
                .joinToString { state.users.nameOf(it) }.ifEmpty { "—" },
            (rights?.canSetAuthorization == true || rights?.canDelegateAuthorization == true) && !busy,
        ) { panels.open(if (rights?.canSetAuthorization == true) TaskDetailChild.AUTHORIZERS else TaskDetailChild.DELEGATE) }
        // Observers are joined with the default ", " separator, and an empty list shows a dash.
        TaskRoleLine(
            "Наблюдатели", task.observerIds.joinToString { state.users.nameOf(it) }.ifEmpty { "—" },
            (rights?.canAddObserver == true || rights?.canRemoveObserver == true) && !busy,
        ) { panels.open(TaskDetailChild.OBSERVERS) }
        // Access editing also requires that no child panel is open, so the access editor cannot be
        // opened over another one; TaskCardUiPolicy.canEditAccess makes the final check.
        TaskRoleLine("Доступ", task.accessMode.name, !busy && panels.child == null && TaskCardUiPolicy.canEditAccess(rights, busy)) {
            panels.openAccessEditor(rights, busy)
        }
        // Newlines from taskCardDateLabel become spaces, so the due date fits the single role
        // line.
        TaskRoleLine(
            "Срок", taskCardDateLabel(task.dueAt?.toInstant(), actions.zone).replace('\n', ' '),
            rights?.canChangeDue == true && !busy,
        ) { dueOpen = true }
        TaskRoleLine("Напомнить", taskReminderLabel(task, actions.zone), rights?.canPlan == true && !busy) {
            panels.open(TaskDetailChild.PLAN)
        }
        // Approve sends the decision at once, while reject only sets rejecting, so the
        // confirmation dialog below must be accepted first.
        if (isAuthorizationRequest(task)) {
            val enabled = authorizationDecisionEnabled(task, busy, pending)
            Row {
                TextButton(
                    onClick = { sendAuthorizationDecision(task, true, busy, pending, actions.onSaveField) },
                    enabled = enabled,
                    content = TaskCardControlsSlots.approveAuthorizationButton,
                )
                TextButton(onClick = { rejecting = true }, enabled = enabled,
                    content = TaskCardControlsSlots.rejectAuthorizationButton)
            }
        }
        // Both follow-up commands after a rejection send an empty JSON payload; the task id and
        // command name carry the whole request.
        if (task.authorizationState == "rejected" && !task.isClosed) {
            Row {
                if (rights?.canResubmitAuthorization == true) {
                    TextButton(onClick = { actions.onCommand(task.id, "resubmit_authorization", buildJsonObject { }) },
                        enabled = !busy && !pending, content = TaskCardControlsSlots.resubmitAuthorizationButton)
                }
                if (rights?.canCancelRejectedTask == true) {
                    TextButton(onClick = { actions.onCommand(task.id, "cancel_rejected_task", buildJsonObject { }) },
                        enabled = !busy && !pending, content = TaskCardControlsSlots.cancelRejectedTaskButton)
                }
            }
        }
        // acceptanceDecisionEnabled is asked with busy and pending both false, so here it only
        // decides whether the block is shown; TaskAcceptanceActions gets the real busy flag.
        if (acceptanceDecisionEnabled(task, false, false)) TaskAcceptanceActions(task, busy, actions)
        if (rights?.canEmergencyClose == true && !task.isClosed) {
            TextButton(
                onClick = { actions.onCommand(task.id, "emergency_close", buildJsonObject { }) },
                enabled = !busy && !pending,
                colors = ButtonDefaults.textButtonColors(contentColor = ElmevioColors.Error),
                content = TaskCardControlsSlots.emergencyCloseButton,
            )
        }
        TaskCardActionRow(rights, canEditText, actions, panels, session, task, busy, clipboard)
        // The draft editor is offered when any one of the content, visibility or due rights is
        // present.
        if (rights?.canEditContent == true || rights?.canChangeVisibility == true || rights?.canChangeDue == true) {
            TextButton(onClick = { draftOpen = true }, enabled = !busy && !pending) { Text("Изменить черновик") }
        }
        if (panels.historyVisible) {
            Text("История", style = MaterialTheme.typography.titleSmall)
            // Events are sorted oldest first by createdAt, and an event with a reason gets it
            // appended in parentheses.
            task.events.sortedBy { it.createdAt }.forEach { event ->
                Text(
                    "${formatDate(event.createdAt, actions.zone)} ${state.users.nameOf(event.actorId)}: ${event.eventType}" +
                        (event.reason?.let { " ($it)" } ?: ""),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Revisions appear only when TaskContentPolicy allows it for their count, in the order
            // stored in task.revisions; a null newText prints as empty.
            if (TaskContentPolicy.shouldShowRevisionHistory(task.revisions.size)) {
                task.revisions.forEach { revision ->
                    Text("${formatDate(revision.createdAt, actions.zone)}: ${revision.newText.orEmpty()}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        if (panels.discussionVisible) {
            task.messages.sortedBy { it.createdAt }.forEach { message ->
                Text("${state.users.nameOf(message.authorId)}: ${message.text}", style = MaterialTheme.typography.bodyMedium)
            }
            // Without the write right the field is disabled, and canSendMessage also gets busy and
            // pending to gate the send button.
            val canWrite = rights?.canWriteMessage == true
            OutlinedTextField(
                value = panels.messageDraft,
                onValueChange = { panels.messageDraft = it },
                modifier = Modifier.fillMaxWidth(),
                label = TaskCardControlsSlots.messageFieldLabel,
                supportingText = { TaskInputLimit(panels.messageDraft, TaskTextLimits.MESSAGE) },
                enabled = canWrite,
            )
            TextButton(
                onClick = { panels.sendMessage(actions.onSendMessage) },
                enabled = panels.canSendMessage(canWrite, busy, pending),
            ) { Text("Отправить") }
        }
        // Retry appears only while a write is pending and stays disabled while busy.
        if (pending) {
            TextButton(onClick = actions.onRetryTaskWrite, enabled = !busy,
                content = TaskCardControlsSlots.retryTaskWriteButton)
        }
    }
    // The child editor is drawn outside the column and gets only users whose deletedAt is null, so
    // removed members cannot be picked; dismissing it closes the child in panels.
    panels.child?.let { child ->
        TaskFieldDialog(child, task, state.currentUserId, state.users.filter { it.deletedAt == null }, busy, actions) {
            panels.closeChild()
        }
    }
    if (dueOpen) TaskDueEditor(task, busy, actions) { dueOpen = false }
    if (draftOpen) TaskDraftEditor(task, busy, actions) { draftOpen = false }
    if (rejecting) {
        // Confirm clears rejecting before sending, so the dialog closes whatever the decision's
        // outcome; its enabled state is worked out again from the current busy and pending.
        AlertDialog(
            onDismissRequest = { rejecting = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        rejecting = false
                        sendAuthorizationDecision(task, false, busy, pending, actions.onSaveField)
                    },
                    enabled = authorizationDecisionEnabled(task, busy, pending),
                    content = TaskCardControlsSlots.rejectDialogConfirmButton,
                )
            },
            dismissButton = {
                TextButton(onClick = { rejecting = false }, content = TaskCardControlsSlots.rejectDialogCancelButton)
            },
            title = TaskCardControlsSlots.rejectDialogTitle,
            text = TaskCardControlsSlots.rejectDialogText,
        )
    }
}

/** The task text, which turns into an editor on tap when the text may be edited. */
@Composable
internal fun TaskTextEditor(
    task: Task,
    session: TaskInlineTextSession,
    actions: TaskModelUiActions,
    canEditText: Boolean,
    busy: Boolean,
) {
    // pending is read from actions here rather than passed in, so the editor always sees the
    // current pending-write flag.
    val pending = actions.hasPendingWrite
    if (session.editing) {
        // Edits go through session.change, and the field locks while a save is submitting, so the
        // draft cannot change under a write in progress.
        OutlinedTextField(
            value = session.input,
            onValueChange = session::change,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Текст задачи") },
            supportingText = { TaskInputLimit(session.text, TaskTextLimits.TASK) },
            enabled = !session.submitting,
        )
        Row {
            TextButton(
                onClick = { session.save(canEditText, busy, pending, actions.onSaveText) },
                enabled = !session.submitting,
            ) { Text("Сохранить текст") }
            // While session.unknown is set, cancel is disabled and a retry button appears that
            // routes onRetryTaskWrite through session.retry.
            TextButton(onClick = { session.cancel() }, enabled = !session.submitting && !session.unknown,
                content = TaskCardControlsSlots.cancelTextEditButton)
            if (session.unknown) {
                TextButton(onClick = { session.retry(actions.onRetryTaskWrite) }, enabled = !busy,
                    content = TaskCardControlsSlots.retryTextWriteButton)
            }
        }
    } else {
        // Outside editing, the session picks the text to show from task.text and task.version, and
        // TaskContentPolicy.expandedText formats it.
        Text(
            TaskContentPolicy.expandedText(session.visibleText(task.text, task.version)),
            Modifier.fillMaxWidth().clickable(enabled = canEditText && !busy) {
                // The tap needs canEditText and not busy; pending is folded into begin's busy
                // argument, so the session decides whether a pending write blocks editing.
                session.begin(task.text, task.version, canEditText, busy || pending)
            },
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/** The card's link and action tiles: history, discussion, completion by the author, save. */
@Composable
internal fun TaskCardActionRow(
    rights: TaskActionRights?,
    canEditText: Boolean,
    actions: TaskModelUiActions,
    panels: TaskDetailPanels,
    session: TaskInlineTextSession,
    task: Task,
    busy: Boolean,
    clipboard: ClipboardManager,
) {
    val pending = actions.hasPendingWrite
    // A task without a number gets no link row; with one, the copy button puts
    // TaskLinkPolicy.url(number) on the clipboard as plain text.
    task.taskNumber?.let { number ->
        Row {
            Text("Задача №$number", color = ElmevioColors.Secondary)
            TextButton(onClick = { clipboard.setText(AnnotatedString(TaskLinkPolicy.url(number))) }) {
                TaskCardControlsSlots.copyLinkChip()
            }
        }
    }
    // History and discussion toggle through method references on panels. Save is enabled only
    // during an edit that is not yet submitted, and it asks the session to close with the same
    // rights, busy and pending checks as the editor.
    TaskCardActions(
        discussionCount = task.messages.size,
        showDone = rights?.canCompleteAsAuthor == true && !task.isClosed,
        doneEnabled = !busy && !pending,
        onHistory = panels::toggleHistory,
        onDiscussion = panels::toggleDiscussion,
        onCompleteAsAuthor = { actions.onCommand(task.id, "complete_as_author", buildJsonObject { }) },
        saveEnabled = session.editing && !session.submitting,
        actionsEnabled = true,
        onSave = { session.requestClose(canEditText, busy, pending, actions.onSaveText) },
    )
}

/**
 * The whole row is the click target; the value turns to the accent colour when clickable, which is
 * the only visible cue that it opens an editor.
 */
@Composable
private fun TaskRoleLine(label: String, value: String, enabled: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 2.dp)) {
        Text("$label: ", color = ElmevioColors.Secondary, style = MaterialTheme.typography.bodySmall)
        Text(value, color = if (enabled) ElmevioColors.Accent else ElmevioColors.Text, style = MaterialTheme.typography.bodySmall)
    }
}

/** Asks for a task number or task link and hands it to the search. */
@Composable
fun TaskSearchDialog(busy: Boolean, onDismiss: () -> Unit, onSearch: (String) -> Unit) {
    // The query is remembered without a key, so it lives as long as this dialog stays in
    // composition.
    var query by remember { mutableStateOf("") }
    // Confirm trims the query, searches and then dismisses; a blank query keeps it disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onSearch(query.trim())
                    onDismiss()
                },
                enabled = !busy && query.isNotBlank(),
                content = TaskCardControlsSlots.findTaskButton,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = TaskCardControlsSlots.findTaskCancelButton)
        },
        title = TaskCardControlsSlots.findTaskDialogTitle,
        text = {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = TaskCardControlsSlots.taskNumberFieldLabel,
                singleLine = true,
            )
        },
    )
}

/** Closings for a period (admins and leaders): the period fields and the loaded report. */
@Composable
fun TaskReportDialog(
    report: TaskWorkReport?,
    zone: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onLoad: (String, String) -> Unit,
) {
    // An unknown zone id makes ZoneId.of throw, so today falls back to the system default zone;
    // remember(zone) recomputes it only when zone changes.
    val today = remember(zone) { runCatching { LocalDate.now(ZoneId.of(zone)) }.getOrDefault(LocalDate.now()) }
    // The period starts on the first day of the current month and ends today, both as LocalDate's
    // ISO yyyy-MM-dd text.
    var from by remember { mutableStateOf(today.withDayOfMonth(1).toString()) }
    var until by remember { mutableStateOf(today.toString()) }
    // Both fields must parse as ISO dates and from must not be after until, so equal dates pass; a
    // parse error makes runCatching return false, which disables loading.
    val valid = runCatching { !LocalDate.parse(from).isAfter(LocalDate.parse(until)) }.getOrDefault(false)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onLoad(from, until) }, enabled = !busy && valid,
                content = TaskCardControlsSlots.closuresReportShowButton)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = TaskCardControlsSlots.closuresReportCloseButton)
        },
        title = TaskCardControlsSlots.closuresReportTitle,
        text = {
            Column {
                OutlinedTextField(from, { from = it }, label = { Text("С (ГГГГ-ММ-ДД)") }, singleLine = true)
                OutlinedTextField(until, { until = it }, label = { Text("По (ГГГГ-ММ-ДД)") }, singleLine = true)
                // The header shows the report's own period and entry count, which can differ from
                // the fields if they were edited after loading.
                report?.let {
                    Text("${it.from} — ${it.until}: ${it.entries.size}", style = MaterialTheme.typography.titleSmall)
                    it.entries.forEach { entry ->
                        val time = if (entry.days != null && entry.minutes != null) {
                            TaskTimePolicy.formatted(entry.days, entry.minutes)
                        } else {
                            "—"
                        }
                        // A blank display name falls back to the generic participant label, and
                        // closedAt is formatted in the dialog's zone.
                        Text(
                            "#${entry.taskNumber} ${entry.text} — ${entry.displayName.ifBlank { "Участник" }}, $time, " +
                                formatDate(entry.closedAt, zone),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
    )
}

/** Asks for the actual time spent when a task is closed on a team with time tracking. */
@Composable
fun TaskTimeDialog(task: Task, busy: Boolean, onCancel: () -> Unit, onSubmit: (Long, Long) -> Unit) {
    // Each field starts at "0" and resets when task.id changes, so the dialog does not keep old
    // input for another task.
    var days by remember(task.id) { mutableStateOf("0") }
    var hours by remember(task.id) { mutableStateOf("0") }
    var minutes by remember(task.id) { mutableStateOf("0") }
    // A null from parse disables confirm and shows the error line below; onSubmit gets the parsed
    // days and minutes, and how hours fold into them is up to TaskTimePolicy.parse.
    val parsed = TaskTimePolicy.parse(days, hours, minutes)
    // Outside taps and back are ignored while busy, so the dialog cannot close during a submit.
    AlertDialog(
        onDismissRequest = { if (!busy) onCancel() },
        confirmButton = {
            TextButton(onClick = { parsed?.let { onSubmit(it.days, it.minutes) } }, enabled = !busy && parsed != null,
                content = TaskCardControlsSlots.submitResultButton)
        },
        dismissButton = {
            TextButton(onClick = onCancel, enabled = !busy, content = TaskCardControlsSlots.submitResultCancelButton)
        },
        title = TaskCardControlsSlots.actualTimeDialogTitle,
        text = {
            Column {
                Text(TaskContentPolicy.collapsedText(task.text), style = MaterialTheme.typography.bodyMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each triple is label, current value and setter, so the three fields share
                    // one loop and the number keyboard.
                    listOf(Triple("Дни", days) { v: String -> days = v }, Triple("Часы", hours) { v: String -> hours = v },
                        Triple("Минуты", minutes) { v: String -> minutes = v }).forEach { (label, value, set) ->
                        OutlinedTextField(
                            value, set, Modifier.padding(bottom = 4.dp), label = { Text(label) }, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                    }
                }
                if (parsed == null) Text("Введите целые неотрицательные числа", color = ElmevioColors.Error)
            }
        },
    )
}

// Bodies of the card's holders (TaskCardActionRowContent and the like):
// each renders the card piece its captured values belong to.

internal fun taskCardActionRowContent(
    developerModeEnabled: Boolean,
    rights: TaskActionRights?,
    canEdit: Boolean,
    actions: TaskModelUiActions,
    panels: TaskDetailPanels,
    session: TaskInlineTextSession,
    task: Task,
    currentUserId: String,
    clipboardManager: ClipboardManager,
    context: android.content.Context,
    composer: Composer,
    changed: Int,
) = composeFromHolder(composer, changed) {
    // Draws the same action row as the expanded card, with busy passed as false.
    TaskCardActionRow(rights, canEdit, actions, panels, session, task, false, clipboardManager)
}

internal fun taskAccessSummaryContent(
    label: String,
    options: List<TaskAccessMode>,
    allowPersonalExternalMiss: Boolean,
    onClick: () -> Unit,
    enabled: Boolean,
    chipColor: Color?,
    chipSize: TextUnit,
    sectionLabel: TextStyle,
    items: List<String>,
    hintStyle: TextStyle,
    composer: Composer,
    changed: Int,
) = composeFromHolder(composer, changed) {
    // The whole column is one click target, active only while enabled is true.
    Column(Modifier.clickable(enabled = enabled, onClick = onClick)) {
        Text(label, style = sectionLabel)
        // Options are listed by their value, joined with ", "; a null chipColor leaves the colour
        // to the text style.
        Text(
            options.joinToString { it.value },
            color = chipColor ?: Color.Unspecified,
            fontSize = chipSize,
        )
        items.forEach { Text(it, style = hintStyle) }
    }
}

internal fun selectTaskAccessMode(
    helpVisible: Boolean,
    accessMode: TaskAccessMode,
    onAccessChange: (TaskAccessMode) -> Unit,
    onPeopleChange: (TaskAccessMode) -> Unit,
    editorIsDark: MutableState<Boolean>,
) {
    // Forwards the chosen mode to onAccessChange.
    onAccessChange(accessMode)
}

internal fun taskAccessChipContent(
    index: Int,
    chipLabel: String,
    chipColor: Color?,
    chipSize: TextUnit,
    chipStyle: TextStyle,
    accessOptions: List<TaskAccessMode>,
    availableIds: List<String>,
    enabled: Boolean,
    onAccessCreatorChip: () -> Unit,
    selected: Boolean,
    activeSectionStyle: TextStyle,
    scope: FlowRowScope,
    composer: Composer,
    changed: Int,
) = composeFromHolder(composer, changed) {
    // The label uses activeSectionStyle when selected and chipStyle otherwise; chipSize overrides
    // the style's size, and chipColor its colour unless null.
    FilterChip(
        selected = selected,
        onClick = onAccessCreatorChip,
        enabled = enabled,
        label = {
            Text(chipLabel, style = if (selected) activeSectionStyle else chipStyle, color = chipColor ?: Color.Unspecified, fontSize = chipSize)
        },
    )
}

internal fun taskSubmitButtonsContent(
    task: Task,
    locked: Boolean,
    coolingDown: Boolean,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
    currentUserId: String,
    composer: Composer,
    changed: Int,
) = composeFromHolder(composer, changed) {
    Row {
        // Submit needs both not locked and not cooling down; cancel is blocked only by locked, so
        // the user can still leave during a cool-down.
        TextButton(onClick = onSubmit, enabled = !locked && !coolingDown,
            content = TaskCardControlsSlots.submitResultButton)
        TextButton(onClick = onDismiss, enabled = !locked, content = TaskCardControlsSlots.submitResultCancelButton)
    }
}

internal fun taskPlanningPanelContent(
    title: String,
    subtitle: String,
    helpText: String,
    onOpenHelp: () -> Unit,
    onAccessSelect: (String) -> Unit,
    onPanelAction: (String, Int) -> Unit,
    onUnavailableSelect: (String) -> Unit,
    enabled: Boolean,
    onDismiss: () -> Unit,
    expanded: Boolean,
    onAccessChange: (String) -> Unit,
    onMove: (String, Int) -> Unit,
    showHelp: Boolean,
    locked: Boolean,
    planningTimes: PlanningTimes,
    selectedIndex: Int?,
    changedFlags: Int,
    changedFlags1: Int,
    defaultFlags: Int,
    composer: Composer,
    changed: Int,
) = composeFromHolder(composer, changed) {
    TaskPlanningPanel(title, subtitle, helpText, onOpenHelp, enabled, onDismiss, showHelp, locked)
}

/**
 * Draws exactly the same panel as taskPlanningPanelContent from the same parameters.
 */
internal fun taskPlanningPanelContentAlt(
    title: String,
    subtitle: String,
    helpText: String,
    onOpenHelp: () -> Unit,
    onAccessSelect: (String) -> Unit,
    onPanelAction: (String, Int) -> Unit,
    onUnavailableSelect: (String) -> Unit,
    enabled: Boolean,
    onDismiss: () -> Unit,
    expanded: Boolean,
    onAccessChange: (String) -> Unit,
    onMove: (String, Int) -> Unit,
    showHelp: Boolean,
    locked: Boolean,
    planningTimes: PlanningTimes,
    selectedIndex: Int?,
    changedFlags: Int,
    changedFlags1: Int,
    defaultFlags: Int,
    composer: Composer,
    changed: Int,
) = composeFromHolder(composer, changed) {
    TaskPlanningPanel(title, subtitle, helpText, onOpenHelp, enabled, onDismiss, showHelp, locked)
}

@Composable
private fun TaskPlanningPanel(
    title: String,
    subtitle: String,
    helpText: String,
    onOpenHelp: () -> Unit,
    enabled: Boolean,
    onDismiss: () -> Unit,
    showHelp: Boolean,
    locked: Boolean,
) {
    // Help text appears only when showHelp is true; the help button follows enabled, while the
    // close button is blocked only by locked.
    Column {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Text(subtitle, color = ElmevioColors.Secondary)
        if (showHelp) Text(helpText, style = MaterialTheme.typography.bodySmall)
        Row {
            TextButton(onClick = onOpenHelp, enabled = enabled) { Text("Помощь") }
            TextButton(onClick = onDismiss, enabled = !locked, content = TaskCardControlsSlots.planningPanelCloseButton)
        }
    }
}

internal fun taskTextEditorContent(
    task: Task,
    text: String,
    localIds: List<String>,
    canOpenEffectiveRights: Boolean,
    canEditEffectiveRights: Boolean,
    actions: TaskModelUiActions,
    session: TaskInlineTextSession,
    modelPanels: TaskDetailPanels,
    canManageAccess: Boolean,
    onDismiss: () -> Unit,
    changedFlags: Int,
    defaultFlags: Int,
    composer: Composer,
    changed: Int,
) = composeFromHolder(composer, changed) {
    // canEditEffectiveRights is the edit gate and busy is passed as false, so busy never blocks
    // the tap here.
    TaskTextEditor(task, session, actions, canEditEffectiveRights, false)
}
