/*
 * Builds the task list screen and the composables and holder bodies it relies on. On every
 * composition TasksScreen derives its content from the UI state. It filters and sorts the tasks,
 * then builds a flat list of ActiveListItem entries: request rows, date section headers and task
 * rows. It also builds matching string keys, which drive both the scroll effects and the
 * LazyColumn items. Screen-level MutableState holders are handed down through TaskListRows,
 * taskLazyContent and TaskListItemContent, so row code can read and set them. These cover
 * collapsed sections, the highlighted task, the scroll request, the row time opening and the
 * clock. The functions at the end are bodies that restart holders call through composeFromHolder
 * with a composer and changed mask.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Clock
import ru.elmevio.task.model.JoinRequest
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskAccessMode
import ru.elmevio.task.model.TaskDateSection
import ru.elmevio.task.model.TaskDueChoice
import ru.elmevio.task.model.TaskPriority
import ru.elmevio.task.model.TaskTextLimits
import ru.elmevio.task.notifications.NotificationReducer
import ru.elmevio.task.notifications.NotificationRuntime
import ru.elmevio.task.ui.theme.ElmevioColors
import ru.elmevio.task.viewmodel.ElmevioTaskUiState
import ru.elmevio.task.viewmodel.TaskPermissions
import ru.elmevio.task.viewmodel.TaskTab

/** Key of a list row; task rows are "task:<id>", as TaskListPolicy's scroll targets expect. */
fun ActiveListItem.stableKey(): String = when (this) {
    is ActiveListItem.AuthorizationRequest -> "authorization:" + task.id
    is ActiveListItem.AcceptanceRequest -> "acceptance:" + task.id
    is ActiveListItem.PendingJoinRequest -> "join:" + request.userId
    is ActiveListItem.Section -> "section:" + section.name
    is ActiveListItem.TeamTask -> "task:" + task.id
}

/**
 * Returns exactly the stableKey string. For a TeamTask whose id is "42" both give "task:42", so
 * anything keyed by renderedKey lines up with the lazy list keys.
 */
fun ActiveListItem.renderedKey(): String = stableKey()

/**
 * The task list of one member (the user's own by default): creation, tabs, request rows, date
 * sections and the expandable task cards.
 */
@Composable
fun TasksScreen(
    state: ElmevioTaskUiState,
    onTaskTextChanged: (String) -> Unit,
    onCreateTask: () -> Unit,
    onTaskTabChanged: (TaskTab) -> Unit,
    onTaskClicked: (String) -> Unit,
    onTaskAdvance: (String) -> Unit,
    onTaskReturn: (String) -> Unit,
    onApproverChanged: (String, String) -> Unit,
    onUpdateTaskContent: (String, String, String) -> Unit,
    onTaskPriorityChanged: (TaskPriority) -> Unit,
    onTaskPrivacyChanged: (Boolean) -> Unit,
    canCreateTasks: Boolean,
    taskPermissions: (Task) -> TaskPermissions,
    onTaskProfileToggle: () -> Unit,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onTaskUserSelected: (String?) -> Unit,
    onShowTeamSettings: () -> Unit,
    onShowAccountSettings: () -> Unit,
    onShowJoinRequests: () -> Unit,
    onShowHelp: () -> Unit,
    onLogout: () -> Unit,
    onApproveJoinRequest: (String) -> Unit,
    onRejectJoinRequest: (String) -> Unit,
    revealTaskId: String?,
    onRevealConsumed: (String) -> Unit,
    taskModelActions: TaskModelUiActions?,
    searchedTaskId: String?,
    onReport: (() -> Unit)?,
    onSearch: () -> Unit,
    onShowTeam: () -> Unit,
) {
    // The current user's id is compared with the selected member to tell the user's own screen
    // from someone else's.
    val currentUserId = state.currentUserId
    // With no member selected the screen falls back to the current user, so ownScreen is true.
    val selectedUserId = state.selectedUser?.uid ?: currentUserId
    val ownScreen = selectedUserId == currentUserId
    val completedTab = state.taskTab == TaskTab.COMPLETED
    // Zone lookup order is the actions' zone, then the company timezone name, then "UTC". The
    // result feeds both the sorting and the section grouping below.
    val zone = taskModelActions?.zone ?: state.company?.timezoneName ?: "UTC"
    // The clock used for date sections starts as system UTC. It is kept in a MutableState and
    // passed to the rows, so replacing it recomposes the sections computed below.
    val presentationClock = remember { mutableStateOf(Clock.systemUTC()) }
    // Holds TaskDateSection names. A collapsed section keeps its header item but contributes no
    // task rows to items.
    val collapsedSections = remember { mutableStateOf(emptySet<String>()) }
    val highlightedTaskId = remember { mutableStateOf<String?>(null) }
    val scrollToExpanded = remember { mutableStateOf(false) }
    val rowTimeOpening = remember { mutableStateOf<String?>(null) }
    // A snapshot state map remembered across recompositions and passed to the rows as a plain
    // MutableMap.
    val renderedPositions = remember { mutableStateMapOf<String, Float>() }
    val listState = rememberLazyListState()
    val context = LocalContext.current
    // runCatching turns any exception from NotificationRuntime.get into null, and remember without
    // keys computes this once for the screen's lifetime. When the runtime is null the row time
    // picker below is never shown.
    val reminderRuntime = remember { runCatching { NotificationRuntime.get(context) }.getOrNull() }

    // All derived lists below start from this result rather than from state.tasks directly.
    val tasks = restoreCompletionPositions(state.tasks)
    val visibleTasks = assignedTasksForTab(tasks, selectedUserId, currentUserId, completedTab)
    // A task counts as pending review only when taskPermissions reports canAccept for it. Only the
    // ids are kept, so rows can test membership in the set.
    val pendingReviewIds = pendingReviewTasksForScreen(tasks, selectedUserId, currentUserId) {
        taskPermissions(it).canAccept
    }.map(Task::id).toSet()
    // Item order matters. Request rows come first, then each section header followed by its tasks.
    // The keys and the scroll indices below are derived from this same order.
    val items = buildList {
        // Request rows appear only on the active tab of the user's own screen.
        if (!completedTab && ownScreen) {
            // distinctBy keeps the first task for each id. This prevents two "authorization:" rows
            // with the same key, which LazyColumn would reject.
            tasks.filter(::isAuthorizationRequest).distinctBy(Task::id)
                .forEach { add(ActiveListItem.AuthorizationRequest(it)) }
            // Acceptance request rows need the model actions. Without them none are listed.
            if (taskModelActions != null) {
                acceptanceRequests(tasks, currentUserId, ownScreen)
                    .forEach { add(ActiveListItem.AcceptanceRequest(it)) }
            }
            // Join request rows depend on the admin flag and the tab. Each request becomes one row
            // keyed by the requester's userId.
            if (shouldShowJoinRequestActions(state.isCurrentUserAdmin, completedTab)) {
                state.joinRequests.forEach { add(ActiveListItem.PendingJoinRequest(it)) }
            }
        }
        // The completed tab lists tasks flat, in visibleTasks order, with no section headers.
        if (completedTab) {
            visibleTasks.forEach { add(ActiveListItem.TeamTask(it)) }
        } else {
            // The clock is read once, so sorting and sectioning agree on the same "now".
            val clock = presentationClock.value
            // Sorting before groupBy keeps each section's tasks in comparator order, because
            // groupBy preserves encounter order.
            val sorted = visibleTasks.sortedWith(sectionTaskComparator(ownScreen, zone, clock))
            // toSortedMap by ordinal orders sections by their enum declaration order, whatever
            // order the tasks arrive in. Empty sections never appear, since groupBy only creates
            // non-empty groups.
            sorted.groupBy { taskSection(it, ownScreen, zone, clock) }
                .toSortedMap(compareBy(TaskDateSection::ordinal))
                .forEach { (section, sectionTasks) ->
                    add(ActiveListItem.Section(section, sectionTasks.size))
                    // The header still carries the full count. For example, a collapsed section
                    // with 3 tasks adds one Section(section, 3) item and no task rows.
                    if (section.name !in collapsedSections.value) {
                        sectionTasks.forEach { add(ActiveListItem.TeamTask(it)) }
                    }
                }
        }
    }
    // The new-task form is shown only on the active tab and only when task creation is allowed.
    val composerShown = canCreateTasks && !completedTab
    // keys mirrors the LazyColumn item order, so indexOf gives a scroll index directly. "composer"
    // is at index 0 when the form is shown, followed by one key per entry of items. For example,
    // with the form shown and items [Section, TeamTask 7], "task:7" sits at index 2.
    val keys = listOfNotNull("composer".takeIf { composerShown }) + items.map { it.stableKey() }

    // A reveal (moved reminder or found task) scrolls to the row and highlights it.
    LaunchedEffect(revealTaskId, keys.contains("task:$revealTaskId")) {
        // The effect restarts when the id changes and when its row enters or leaves keys. A reveal
        // that arrives before its row exists therefore runs once the row is listed.
        val id = revealTaskId ?: return@LaunchedEffect
        val index = keys.indexOf("task:$id")
        // A missing row returns without calling onRevealConsumed, so the reveal stays pending
        // until its key appears and the effect runs again.
        if (index < 0) return@LaunchedEffect
        listState.scrollToItem(index)
        highlightedTaskId.value = id
        // The reveal is consumed only after the scroll and the highlight. The search effect below
        // never reports consumption.
        onRevealConsumed(id)
    }
    // Uses the same keying as the reveal effect, but nothing is consumed. The same searchedTaskId
    // scrolls and highlights again whenever its row leaves and re-enters the list.
    LaunchedEffect(searchedTaskId, keys.contains("task:$searchedTaskId")) {
        val id = searchedTaskId ?: return@LaunchedEffect
        val index = keys.indexOf("task:$id")
        if (index >= 0) {
            listState.scrollToItem(index)
            highlightedTaskId.value = id
        }
    }
    // Opening a card scrolls it into view once it is laid out.
    LaunchedEffect(state.expandedTaskId, scrollToExpanded.value) {
        // The effect is keyed on both the expanded id and the flag, so it re-runs when either
        // changes. It does nothing until a scroll has been requested through scrollToExpanded.
        if (!scrollToExpanded.value) return@LaunchedEffect
        expandedTaskScrollTarget(keys, state.expandedTaskId, state.expandedTaskId)?.let { listState.animateScrollToItem(it) }
        // The flag is cleared even when expandedTaskScrollTarget returns null, so one request
        // leads to at most one scroll attempt.
        scrollToExpanded.value = false
    }
    // Uses the same archivable condition as the archive button below, and also requires the screen
    // not to be busy. That condition is: own screen, active tab, model actions present, and at
    // least one closed, retained task not yet archived by this user.
    TaskArchiveShake(
        enabled = ownScreen && !completedTab && taskModelActions != null && !state.isBusy &&
            tasks.any { it.isClosed && it.retainedCompleted && !it.myArchived },
        onShake = { taskModelActions?.onArchiveCompleted?.invoke() },
    )

    // Built anew on every composition. The lambdas adapt the rows' Task- and JoinRequest-based
    // callbacks to this screen's id-based ones. For example, approving a request calls
    // onApproveJoinRequest(request.userId).
    val listContent = TaskListRows(
        items, renderedPositions, highlightedTaskId, state, taskModelActions, ownScreen,
        { task -> onTaskClicked(task.id) }, collapsedSections, onShowJoinRequests,
        { request -> onApproveJoinRequest(request.userId) },
        { request -> onRejectJoinRequest(request.userId) },
        taskPermissions, pendingReviewIds, taskPresentationTab(state.taskTab), zone, scrollToExpanded, listState,
        { task -> onTaskAdvance(task.id) },
        { task, approver -> onApproverChanged(task.id, approver) },
        { task, text, description -> onUpdateTaskContent(task.id, text, description) },
        { task -> onTaskReturn(task.id) },
        reminderRuntime, rowTimeOpening, presentationClock,
    )
    // Controls the member picker dialog, which opens when the header title is tapped.
    var memberPicker by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(top = 8.dp)) {
        // The title is the selected member's surname, or "Задачи" when no member is selected. The
        // back button shows only on another member's screen.
        TaskListHeader(
            state.isCurrentUserAdmin, onBack, onSearch, onShowTeam, onHome, onShowTeamSettings,
            onShowAccountSettings, onShowHelp, onLogout, state.selectedUser?.surname ?: "Задачи",
            { memberPicker = true }, onReport, showBack = !ownScreen,
        )
        (state.errorMessage ?: state.noticeMessage)?.let {
            // An error takes precedence over a notice, so only one message is shown, coloured by
            // its kind.
            Text(it, Modifier.padding(horizontal = 16.dp), color = if (state.errorMessage != null) ElmevioColors.Error else ElmevioColors.Accent)
        }
        // selectedTabIndex is the TaskTab ordinal. It marks the right Tab only while the enum
        // order matches the Tab order below, ACTIVE then COMPLETED.
        TabRow(selectedTabIndex = state.taskTab.ordinal) {
            Tab(selected = !completedTab, onClick = { onTaskTabChanged(TaskTab.ACTIVE) }, text = { Text("Активные") })
            Tab(selected = completedTab, onClick = { onTaskTabChanged(TaskTab.COMPLETED) }, text = { Text("Завершённые") })
        }
        // Shown under the same condition as TaskArchiveShake, except that isBusy here only
        // disables the button instead of hiding it.
        if (!completedTab && ownScreen && taskModelActions != null &&
            tasks.any { it.isClosed && it.retainedCompleted && !it.myArchived }
        ) {
            // The condition above ensures taskModelActions is non-null here, so its archive
            // callback is passed directly.
            TextButton(onClick = taskModelActions.onArchiveCompleted, enabled = !state.isBusy) {
                Text("Убрать завершённые в архив")
            }
        }
        // The check is on items, not keys, so the empty-list text can appear while the new-task
        // form is still shown.
        if (items.isEmpty()) {
            Text(
                if (completedTab) "Завершённых задач нет" else "Задач нет",
                Modifier.padding(20.dp),
                color = ElmevioColors.Secondary,
            )
        }
        // weight(1f) gives the list the height left under the header, message, tabs and archive
        // button.
        LazyColumn(Modifier.fillMaxWidth().weight(1f), state = listState) {
            // The new-task form scrolls with the rows (its item comes first in keys).
            if (composerShown) item { TaskComposer(state, taskModelActions, ownScreen, onTaskTextChanged, onCreateTask, onTaskPriorityChanged, onTaskPrivacyChanged) }
            // listContent is a TaskListRows, a LazyListScope -> Unit function. Calling it with
            // this scope adds one keyed item per entry of items, after the optional form item.
            listContent(this)
        }
    }
    // Deleted members, those with deletedAt set, are left out of the picker. Choosing one closes
    // the dialog before its uid is reported.
    if (memberPicker) {
        TaskMemberNavigationDialog(
            state.users.filter { it.deletedAt == null },
            { memberPicker = false },
        ) { uid ->
            memberPicker = false
            onTaskUserSelected(uid)
        }
    }
    // The row's reminder time opens the notification item of that task in the row picker.
    val openingTaskId = rowTimeOpening.value
    // Planning times come from the model actions. Without them the row time picker is not
    // attempted.
    val times = taskModelActions?.planningTimes
    // All three values must be present. Otherwise nothing is shown and rowTimeOpening keeps its
    // value.
    if (openingTaskId != null && reminderRuntime != null && times != null) {
        // The runtime state is read once, so the item lookup and the owner check below see the
        // same snapshot.
        val snapshot = reminderRuntime.state.value
        val task = tasks.firstOrNull { it.id == openingTaskId }
        // Finds the task's notification item. Effective items with the same subject and team are
        // sorted by RequestFirstComparator, and the first personal or request item is taken. If
        // the task is not in tasks, task?.companyId is null and only items whose teamId equals
        // null can match.
        val item = NotificationReducer.effective(snapshot)
            .filter { it.subjectId == openingTaskId && it.teamId == task?.companyId }
            .sortedWith(RequestFirstComparator())
            .firstOrNull { it.kind == "personal" || NotificationReducer.isRequest(it) }
        // The picker opens only for a plannable item whose taskVersion equals the task's version,
        // and only when the snapshot belongs to the current user. For example, an item at version
        // 3 while the task is at version 4 goes to the else branch.
        if (task != null && item != null && item.canPlan && item.taskVersion == task.version &&
            snapshot.owner == currentUserId
        ) {
            // Passes a check that stays true while rowTimeOpening still holds this task id, and a
            // close action that clears rowTimeOpening.
            TaskRowTimePicker(
                TaskRowTimeOpening(snapshot.binding, item),
                reminderRuntime,
                times,
                { rowTimeOpening.value == openingTaskId },
                { rowTimeOpening.value = null },
            )
        } else {
            // Keyed on the id, so the reset and the feedback message run once per refused opening
            // rather than on every recomposition.
            LaunchedEffect(openingTaskId) {
                rowTimeOpening.value = null
                taskModelActions.onFeedback("Личное время недоступно. Проверьте актуальную карточку")
            }
        }
    }
}

/** The new-task form: text, priority, access mode, plan and the creation roles. */
@Composable
private fun TaskComposer(
    state: ElmevioTaskUiState,
    actions: TaskModelUiActions?,
    ownScreen: Boolean,
    onTaskTextChanged: (String) -> Unit,
    onCreateTask: () -> Unit,
    onTaskPriorityChanged: (TaskPriority) -> Unit,
    onTaskPrivacyChanged: (Boolean) -> Unit,
) {
    // Local form state, such as expansion and submission, survives recomposition but is lost when
    // the form leaves composition. The text itself lives in state.newTaskText.
    var composer by remember { mutableStateOf(TaskComposerState()) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // Every edit first updates the local state through focus() and then forwards the text. The
        // field is disabled while busy and shows an error once the text is over
        // TaskTextLimits.TASK.
        OutlinedTextField(
            value = state.newTaskText,
            onValueChange = {
                composer = composer.focus()
                onTaskTextChanged(it)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Новая задача") },
            supportingText = { TaskInputLimit(state.newTaskText, TaskTextLimits.TASK) },
            isError = !TaskTextLimits.within(state.newTaskText, TaskTextLimits.TASK),
            enabled = !state.isBusy,
        )
        // The priority, access, plan and role options are shown only while the local form state is
        // expanded.
        if (composer.expanded) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TaskPriority.entries.forEach { priority ->
                    FilterChip(
                        selected = state.newTaskPriority == priority,
                        onClick = { onTaskPriorityChanged(priority) },
                        label = { Text(priorityLabel(priority)) },
                    )
                }
            }
            // With model actions present, access mode chips take the place of the plain private
            // checkbox in the else branch.
            if (actions != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Choosing a mode updates the actions and also the privacy flag, where any
                    // mode other than WORK counts as private. For example, choosing PERSONAL sends
                    // true.
                    TaskAccessMode.entries.forEach { mode ->
                        FilterChip(
                            selected = actions.mode == mode,
                            onClick = {
                                actions.onModeChanged(mode)
                                onTaskPrivacyChanged(mode != TaskAccessMode.WORK)
                            },
                            label = { Text(accessModeLabel(mode)) },
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only these three due choices are offered, in this order, and a chip is
                    // selected when it equals actions.planChoice.
                    listOf(TaskDueChoice.TODAY to "Сегодня", TaskDueChoice.TOMORROW to "Завтра", TaskDueChoice.NONE to "Без срока")
                        .forEach { (choice, label) ->
                            FilterChip(
                                selected = actions.planChoice == choice,
                                onClick = { actions.onPlanChoiceChanged(choice, "") },
                                label = { Text(label) },
                            )
                        }
                }
                // The second argument is true only on the own screen when no assignee is set or
                // the assignee is the current user. The trailing callback feeds the child dialog's
                // visibility back into the local form state.
                TaskCreationRoles(
                    actions,
                    ownScreen && (actions.creationAssigneeId == null || actions.creationAssigneeId == state.currentUserId),
                    !state.isBusy,
                    state.users.filter { it.deletedAt == null },
                    state.selectedUser,
                    actions.onCreationAssigneeChanged,
                ) { open -> composer = composer.childVisibility(open) }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox is bound to the privacy flag, and each toggle passes the new
                    // Boolean straight to onTaskPrivacyChanged.
                    Checkbox(state.newTaskIsPrivate, onTaskPrivacyChanged)
                    Text("Личная")
                }
            }
        }
        // onCreateTask runs first, and then the local state records the submission. The button is
        // disabled only while the screen is busy.
        Button(
            onClick = {
                onCreateTask()
                composer = composer.submitted(true)
            },
            enabled = !state.isBusy,
        ) { Text("Создать") }
    }
}

/**
 * The when is exhaustive over TaskPriority, so a new enum value will not compile until it gets a
 * label here.
 */
private fun priorityLabel(priority: TaskPriority) = when (priority) {
    TaskPriority.URGENT -> "Срочно"
    TaskPriority.NORMAL -> "Обычно"
    TaskPriority.SOMEDAY -> "Когда-нибудь"
}

/**
 * The when is exhaustive over TaskAccessMode, so a new mode needs a label here before the code
 * compiles.
 */
internal fun accessModeLabel(mode: TaskAccessMode) = when (mode) {
    TaskAccessMode.WORK -> "Рабочая"
    TaskAccessMode.PRIVATE -> "Скрытая"
    TaskAccessMode.PERSONAL -> "Личная"
}

/** One task row: the checkbox, the text and the row date; an expanded row shows the task card. */
@Composable
internal fun TaskRow(
    task: Task,
    state: ElmevioTaskUiState,
    permissions: TaskPermissions,
    isCheckboxEnabled: Boolean,
    isReviewPending: Boolean,
    isCompletionAllowed: Boolean,
    onOpen: (Task) -> Unit,
    onAdvance: (Task) -> Unit,
    onReturn: (Task) -> Unit,
    onApproverChanged: (Task, String) -> Unit,
    onEdit: (Task, String, String) -> Unit,
    canAccept: Boolean,
    canReturn: Boolean,
    onSuspend: (Task) -> Unit,
    actions: TaskModelUiActions?,
    timeDisplay: String?,
    isOverdue: Boolean,
    onReminderClick: () -> Unit,
) {
    // Expansion comes from the shared state's single expandedTaskId, so at most one row is
    // expanded at a time.
    val expanded = state.expandedTaskId == task.id
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkmark comes from permissions.isChecked, and any toggle calls onAdvance
            // whatever the new value is. The box is enabled only when both isCheckboxEnabled and
            // isCompletionAllowed are true.
            Checkbox(
                checked = permissions.isChecked,
                onCheckedChange = { onAdvance(task) },
                enabled = isCheckboxEnabled && isCompletionAllowed,
            )
            // The text gets a "#n " prefix when the task has a number, for example "#12 " followed
            // by the collapsed text. Collapsed rows are cut to two lines with an ellipsis.
            Text(
                (task.taskNumber?.let { "#$it " } ?: "") + TaskContentPolicy.collapsedText(task.text),
                Modifier.weight(1f).clickable { onOpen(task) }.padding(vertical = 8.dp),
                color = if (isOverdue) ElmevioColors.Error else ElmevioColors.Text,
                maxLines = if (expanded) Int.MAX_VALUE else 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The time text appears only when timeDisplay is non-null, and tapping it calls
            // onReminderClick.
            timeDisplay?.let {
                Text(it, Modifier.clickable(onClick = onReminderClick).padding(8.dp), color = ElmevioColors.Secondary)
            }
        }
        if (isReviewPending) {
            Text("Ожидает приёмки", color = ElmevioColors.Warning, style = MaterialTheme.typography.bodySmall)
        }
        if (expanded) {
            // With model actions the expanded row shows TaskModelControls. Without them it shows
            // the description plus the accept and return buttons below.
            if (actions != null) {
                TaskModelControls(task, state, permissions, actions)
            } else {
                Text(task.description, style = MaterialTheme.typography.bodyMedium)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These accept and return buttons are used only when there are no model actions.
                // Both are disabled while the screen is busy.
                if (canAccept && actions == null) {
                    TextButton(onClick = { onAdvance(task) }, enabled = !state.isBusy) { Text("Принять") }
                }
                if (canReturn && actions == null) {
                    TextButton(onClick = { onReturn(task) }, enabled = !state.isBusy) { Text("Вернуть") }
                }
                // Shown for a closed task the user may return but not accept. It calls onSuspend
                // whether or not model actions exist.
                if (task.isClosed && permissions.canReturn && !permissions.canAccept) {
                    TextButton(onClick = { onSuspend(task) }, enabled = !state.isBusy) { Text("Вернуть в работу") }
                }
            }
        }
    }
}

/** An admin's row for a pending join request, with approve and reject. */
@Composable
internal fun JoinRequestSystemRow(
    request: JoinRequest,
    onClick: () -> Unit,
    onApprove: (JoinRequest) -> Unit,
    onReject: (JoinRequest) -> Unit,
    actionsLocked: Boolean,
    companyName: String,
) {
    // Tapping anywhere on the row calls onClick, while the approve and reject buttons handle their
    // own taps.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 4.dp)) {
        Text("ЗАЯВКА В КОМАНДУ $companyName", color = ElmevioColors.Secondary, style = MaterialTheme.typography.bodySmall)
        Text(request.surname, style = MaterialTheme.typography.bodyLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            // Both buttons pass the request itself to their callback and are disabled while
            // actionsLocked is true.
            TextButton(onClick = { onApprove(request) }, enabled = !actionsLocked) { Text("Принять", color = ElmevioColors.Success) }
            TextButton(onClick = { onReject(request) }, enabled = !actionsLocked) { Text("Отклонить", color = ElmevioColors.Error) }
        }
    }
}

/** The task list's top bar: back, the member's name (opens the member picker), search, report and the menu. */
@Composable
internal fun TaskListHeader(
    isAdmin: Boolean,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onShowTeam: () -> Unit,
    onHome: () -> Unit,
    onShowTeamSettings: () -> Unit,
    onShowAccountSettings: () -> Unit,
    onShowHelp: () -> Unit,
    onLogout: () -> Unit,
    title: String,
    onTitleClick: () -> Unit,
    onReport: (() -> Unit)? = null,
    showBack: Boolean = true,
) {
    // Whether the menu is open is state local to the header.
    var menuOpen by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (showBack) TextButton(onClick = onBack) { Text("Назад") }
        Text(
            title,
            Modifier.weight(1f).clickable(onClick = onTitleClick).padding(8.dp),
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        TextButton(onClick = onSearch) { Text("Поиск") }
        // The report button appears only when a report callback is given.
        onReport?.let { TextButton(onClick = it) { Text("Отчёт") } }
        Column {
            // Wrapping the button and the DropdownMenu in one Column anchors the menu to the
            // button.
            TextButton(onClick = { menuOpen = true }) { Text("Меню") }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Each item closes the menu before running its action.
                DropdownMenuItem(text = { Text("Сотрудники") }, onClick = { menuOpen = false; onShowTeam() })
                DropdownMenuItem(text = { Text("Мои задачи") }, onClick = { menuOpen = false; onHome() })
                // Team settings are listed only for admins.
                if (isAdmin) {
                    DropdownMenuItem(text = { Text("Настройки команды") }, onClick = { menuOpen = false; onShowTeamSettings() })
                }
                DropdownMenuItem(text = { Text("Настройки аккаунта") }, onClick = { menuOpen = false; onShowAccountSettings() })
                DropdownMenuItem(text = { Text("Помощь") }, onClick = { menuOpen = false; onShowHelp() })
                DropdownMenuItem(text = { Text("Выйти") }, onClick = { menuOpen = false; onLogout() })
            }
        }
    }
}

/** The task list's rows: one keyed item per list entry, each drawn by TaskListItemContent. */
internal fun taskLazyContent(
    items: List<ActiveListItem>,
    renderedPositions: MutableMap<String, Float>,
    highlightedTaskId: MutableState<String?>,
    state: ElmevioTaskUiState,
    taskModelActions: TaskModelUiActions?,
    ownScreen: Boolean,
    onTaskClicked: (Task) -> Unit,
    collapsedSections: MutableState<Set<String>>,
    onJoinRequestClick: () -> Unit,
    onJoinRequestApprove: (JoinRequest) -> Unit,
    onJoinRequestReject: (JoinRequest) -> Unit,
    taskPermissions: (Task) -> TaskPermissions,
    pendingReviewIds: Set<String>,
    presentationTab: TaskTab,
    zone: String,
    scrollToExpanded: MutableState<Boolean>,
    listState: LazyListState,
    onTaskAdvance: (Task) -> Unit,
    onApproverChanged: (Task, String) -> Unit,
    onUpdateTaskContent: (Task, String, String) -> Unit,
    onTaskReturn: (Task) -> Unit,
    reminderRuntime: NotificationRuntime?,
    rowTimeOpening: MutableState<String?>,
    presentationClock: MutableState<Clock>,
    scope: LazyListScope,
) {
    // One TaskListItemContent is built per call and shared by every item. It is invoked with each
    // item's scope and index.
    val content = TaskListItemContent(
        items, renderedPositions, highlightedTaskId, state, taskModelActions, ownScreen, onTaskClicked,
        collapsedSections, onJoinRequestClick, onJoinRequestApprove, onJoinRequestReject, taskPermissions,
        pendingReviewIds, presentationTab, zone, scrollToExpanded, listState, onTaskAdvance, onApproverChanged,
        onUpdateTaskContent, onTaskReturn, reminderRuntime, rowTimeOpening, presentationClock,
    )
    // Item keys come from stableKey and match TasksScreen's keys list, minus the form item that is
    // added separately. A duplicate key would make LazyColumn throw.
    scope.items(items.size, key = { items[it].stableKey() }) { index -> content(this, index) }
}

/** Body of the TasksScreen restart holders (TasksScreenRestart, TasksScreenAltRestart). */
internal fun taskAppContent(
    state: ElmevioTaskUiState,
    onTaskTextChanged: (String) -> Unit,
    onCreateTask: () -> Unit,
    onTaskTabChanged: (TaskTab) -> Unit,
    onTaskClicked: (String) -> Unit,
    onTaskAdvance: (String) -> Unit,
    onTaskReturn: (String) -> Unit,
    onApproverChanged: (String, String) -> Unit,
    onUpdateTaskContent: (String, String, String) -> Unit,
    onTaskPriorityChanged: (TaskPriority) -> Unit,
    onTaskPrivacyChanged: (Boolean) -> Unit,
    canCreateTasks: Boolean,
    taskPermissions: (Task) -> TaskPermissions,
    onTaskProfileToggle: () -> Unit,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onTaskUserSelected: (String?) -> Unit,
    onShowTeamSettings: () -> Unit,
    onShowAccountSettings: () -> Unit,
    onShowJoinRequests: () -> Unit,
    onShowHelp: () -> Unit,
    onLogout: () -> Unit,
    onApproveJoinRequest: (String) -> Unit,
    onRejectJoinRequest: (String) -> Unit,
    revealTaskId: String?,
    onRevealConsumed: (String) -> Unit,
    taskModelActions: TaskModelUiActions?,
    searchedTaskId: String?,
    onReport: (() -> Unit)?,
    onSearch: () -> Unit,
    onShowTeam: () -> Unit,
    changed0: Int,
    changed1: Int,
    changed2: Int,
    changed3: Int,
    defaults: Int,
    composer: Composer,
    changed: Int,
) = composeFromHolder(composer, changed) {
    // Runs inside composeFromHolder with the holder's composer and changed mask. The 31 screen
    // arguments are passed positionally in TasksScreen's parameter order.
    TasksScreen(
        state, onTaskTextChanged, onCreateTask, onTaskTabChanged, onTaskClicked, onTaskAdvance, onTaskReturn,
        onApproverChanged, onUpdateTaskContent, onTaskPriorityChanged, onTaskPrivacyChanged, canCreateTasks,
        taskPermissions, onTaskProfileToggle, onBack, onHome, onTaskUserSelected, onShowTeamSettings,
        onShowAccountSettings, onShowJoinRequests, onShowHelp, onLogout, onApproveJoinRequest, onRejectJoinRequest,
        revealTaskId, onRevealConsumed, taskModelActions, searchedTaskId, onReport, onSearch, onShowTeam,
    )
}

/**
 * Holds a reference to taskAppContent, so calling it runs the same body with the same arguments.
 */
internal val taskAppContentAlt = ::taskAppContent

/** Body of TaskListHeaderContent: the task list's top bar. */
internal fun taskSectionHeader(
    isAdmin: Boolean,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onShowTeam: () -> Unit,
    onHome: () -> Unit,
    onShowTeamSettings: () -> Unit,
    onShowAccountSettings: () -> Unit,
    onShowHelp: () -> Unit,
    onLogout: () -> Unit,
    title: String,
    onTitleClick: () -> Unit,
    width: Int,
    height: Int,
    padding: Int,
    composer: Composer,
    changed: Int,
) = composeFromHolder(composer, changed) {
    // TaskListHeader gets no onReport or showBack here, so its defaults apply: no report button
    // and a visible back button.
    TaskListHeader(
        isAdmin, onBack, onSearch, onShowTeam, onHome, onShowTeamSettings, onShowAccountSettings, onShowHelp,
        onLogout, title, onTitleClick,
    )
}

/** Body of TaskActionRowContent: a pressable task action area (tap and long press). */
internal fun taskActionRow(
    interactionSource: MutableInteractionSource,
    onClick: () -> Unit,
    focusSource: MutableInteractionSource,
    onFocus: () -> Unit,
    onLongClick: () -> Unit,
    enabled: Boolean,
    onHold: () -> Unit,
    onRelease: () -> Unit,
    onCancel: () -> Unit,
    onSwipe: () -> Unit,
    onDrag: (() -> Unit)?,
    composer: Composer,
    changed: Int,
) = composeFromHolder(composer, changed) {
    // The Box fills the width and shows no ripple, because indication is null. Presses are
    // reported through interactionSource and dispatched to onClick or onLongClick, and when
    // enabled is false both are ignored.
    Box(
        Modifier.fillMaxWidth().combinedClickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onLongClick = onLongClick,
            onClick = onClick,
        ),
    )
}
