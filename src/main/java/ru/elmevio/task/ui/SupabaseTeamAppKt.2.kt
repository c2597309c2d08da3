package ru.elmevio.task.ui

import android.content.Context
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import kotlinx.coroutines.launch
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskLifecycleProjection
import ru.elmevio.task.model.TaskPriority
import ru.elmevio.task.notifications.NotificationPlanProjection
import ru.elmevio.task.notifications.NotificationRuntime
import ru.elmevio.task.team.SupabaseTeamScreen
import ru.elmevio.task.team.SupabaseTeamSettingsSection
import ru.elmevio.task.team.TeamBootstrapUiState
import ru.elmevio.task.team.TeamMembershipState
import ru.elmevio.task.team.TeamRole
import ru.elmevio.task.team.projectCompletion
import ru.elmevio.task.viewmodel.TaskPermissions
import ru.elmevio.task.viewmodel.TaskTab

// Active team shell: routes between the team screens, hosts their dialogs and
// runs the effects that keep tasks and notifications in sync.
@Composable
fun SupabaseActiveTeamApp(
    state: TeamBootstrapUiState,
    taskModelActions: TaskModelUiActions,
    membership: TeamMembershipState.ActiveMembership,
    onShowTeamSettings: () -> Unit,
    onShowAccountSettings: () -> Unit,
    onShowHelp: () -> Unit,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onToggleSettingsSection: (SupabaseTeamSettingsSection) -> Unit,
    onToggleRoleMember: (String) -> Unit,
    onAdminChanged: (String, Boolean) -> Unit,
    onLeaderChanged: (String, Boolean) -> Unit,
    onLeaderMemberChanged: (String, String, Boolean) -> Unit,
    onTeamNameChanged: (String) -> Unit,
    onSaveTeamName: () -> Unit,
    onAccountSurnameChanged: (String) -> Unit,
    onAccountPhoneChanged: (String) -> Unit,
    onAccountBirthdayChanged: (Date?) -> Unit,
    onSaveAccountProfile: () -> Unit,
    planningTimesActions: PlanningTimesActions,
    onDeleteAccount: () -> Unit,
    onDismissAccountDeletionError: () -> Unit,
    onCreateInvitation: () -> Unit,
    onRevokeInvitation: (String) -> Unit,
    onRotateInvitation: () -> Unit,
    onInvitationShareConsumed: () -> Unit,
    onApproveJoinRequest: (String) -> Unit,
    onRejectJoinRequest: (String) -> Unit,
    onMemberTasks: (String) -> Unit,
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
    taskPermissions: (Task) -> TaskPermissions,
    onTaskProfileToggle: () -> Unit,
    onTaskUserSelected: (String?) -> Unit,
    onTaskFeedbackConsumed: (Long) -> Unit,
    onTaskRevealConsumed: (String) -> Unit,
    onLogout: () -> Unit,
) {
    var showLogoutAlert by remember { mutableStateOf(false) }
    val snackbarState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()
    val mutationSnackbar = remember(coroutineScope) {
        { message: String ->
            coroutineScope.launch { snackbarState.showSnackbar(message) }
            // The lambda yields Unit rather than the launched Job.
            Unit
        }
    }
    // Every screen and the search dialog receive this copy, whose onSearch shows its string
    // argument in this host's snackbar.
    val actions = taskModelActions.copy(onSearch = mutationSnackbar)
    var showSearch by remember { mutableStateOf(false) }
    val archiveContext = LocalContext.current
    // Read once and kept for the composition's lifetime. The writer uses synchronous commit, and
    // check throws if the write fails.
    val archiveReceipt = remember {
        archiveContext.getSharedPreferences("archive_haptic_receipts", Context.MODE_PRIVATE)
            .let { preferences ->
                ArchiveHapticReceipt(
                    preferences.getStringSet("seen", emptySet()).orEmpty(),
                    { values -> check(preferences.edit().putStringSet("seen", values).commit()) },
                )
            }
    }
    val archiveView = LocalView.current
    LaunchedEffect(state.archiveHapticReceipt) {
        if (archiveReceipt.consume(state.archiveHapticReceipt)) {
            // A different feedback constant is used from API level 30 on.
            archiveView.performHapticFeedback(if (Build.VERSION.SDK_INT >= 30) 16 else 3)
        }
    }
    val notificationContext = LocalContext.current
    val notificationRuntime = remember {
        NotificationRuntime.get(notificationContext)
    }
    val notificationSnapshot = notificationRuntime.state.collectAsStateWithLifecycle()
    val attentionProjections =
        notificationSnapshot.value.planProjections.values.filter(NotificationPlanProjection::confirmed)
    val acceptedProjectionIds = attentionProjections.map(NotificationPlanProjection::commandId).toSet()
    // Seeded with the ids already confirmed at first composition, so only projections confirmed
    // afterwards trigger a workspace refresh. It resets when the signed-in user changes.
    val refreshedMoves = remember(membership.currentUserId) { mutableStateOf(acceptedProjectionIds) }
    val receiptBinding = notificationSnapshot.value.binding
    // Keyed on binding as well, so a new binding with unchanged ids still re-checks ownership.
    LaunchedEffect(receiptBinding, acceptedProjectionIds) {
        if (notificationSnapshot.value.owner == membership.currentUserId &&
            (acceptedProjectionIds - refreshedMoves.value).isNotEmpty()
        ) {
            // The set is stored before refreshing so a re-run with the same ids does not refresh
            // twice.
            refreshedMoves.value = acceptedProjectionIds
            actions.onWorkspaceRefresh()
        }
    }
    // This is the most recent move by movedAtMs. It is null when there are no projections.
    val attentionProjection =
        notificationSnapshot.value.planProjections.values.maxByOrNull(NotificationPlanProjection::movedAtMs)
    // Seeded with the latest move present at first composition, so that move is never revealed.
    // Only a newer commandId can set movedReveal.
    val consumedMove = remember(membership.currentUserId) {
        mutableStateOf(attentionProjection?.commandId)
    }
    // Any pending reveal is dropped when the user, the selected member or the tab changes.
    val movedReveal = remember(
        membership.currentUserId,
        state.selectedTaskMemberId,
        state.taskTab,
    ) { mutableStateOf<String?>(null) }
    LaunchedEffect(
        attentionProjection?.commandId,
        membership.currentUserId,
        state.selectedTaskMemberId,
        state.taskTab,
    ) {
        // The move is marked consumed before the checks below. A move first seen on another tab or
        // member list is therefore never revealed later by switching back.
        val move = attentionProjection ?: return@LaunchedEffect
        if (consumedMove.value == move.commandId) return@LaunchedEffect
        consumedMove.value = move.commandId
        // The reveal applies only to a snapshot owned by this user and this team, while the active
        // tab shows the user's own list (null selection counts as own).
        if (notificationSnapshot.value.owner == membership.currentUserId &&
            move.teamId == membership.team.id &&
            state.taskTab == TaskTab.ACTIVE &&
            (state.selectedTaskMemberId == null ||
                state.selectedTaskMemberId == membership.currentUserId)
        ) {
            movedReveal.value = move.taskId
        }
    }
    // Keyed on the message itself, so the same error repeated back to back is shown once.
    LaunchedEffect(notificationSnapshot.value.error) {
        notificationSnapshot.value.error?.let { message ->
            snackbarState.showSnackbar(message)
        }
    }
    // A notification sync is requested on every change to tasks or membership, including the first
    // composition.
    LaunchedEffect(state.tasks, state.membership) {
        NotificationRuntime.get(notificationContext).requestSync()
    }
    var showReport by remember { mutableStateOf(false) }
    // Only admins and leaders get the report menu entry. Null hides it.
    val adminMenuAction: (() -> Unit)? =
        if (membership.roles.any { it == TeamRole.ADMIN || it == TeamRole.LEADER }) {
            remember { { showReport = true } }
        } else {
            null
        }
    val pendingFeedback = state.taskFeedback
    // The effect is keyed by id, so identical messages with a new id are still shown. Consumption
    // is reported only after the snackbar closes. If a new id arrives first, this run is cancelled
    // without consuming and the newer feedback is shown.
    LaunchedEffect(pendingFeedback?.id) {
        val pending = state.taskFeedback ?: return@LaunchedEffect
        snackbarState.showSnackbar(pending.message)
        onTaskFeedbackConsumed(pending.id)
    }

    LaunchedEffect(
        state.taskRetryPrompt,
        state.hasPendingTaskWrite,
        state.isBusy,
    ) {
        // The prompt appears only when a write is pending and nothing is in flight. It is
        // re-evaluated whenever the retry prompt, pending flag or busy flag changes.
        if (!state.hasPendingTaskWrite || state.isBusy) return@LaunchedEffect
        // SnackbarHostState shows one snackbar at a time and queues the rest. While this
        // Indefinite prompt is up, feedback, errors and search messages wait behind it. Cancelling
        // this effect also removes the prompt, so a key change or busy state hides it.
        val result = snackbarState.showSnackbar(
            message = "Ответ не получен. Повтор проверит прежний запрос, не создавая новый.",
            actionLabel = "Повторить",
            withDismissAction = true,
            duration = SnackbarDuration.Indefinite,
        )
        if (result == SnackbarResult.ActionPerformed) {
            actions.onRetryTaskWrite()
        }
    }

    // On the user's own task list, back is not intercepted and falls through to the activity.
    BackHandler(
        enabled =
            state.screen != SupabaseTeamScreen.TASKS ||
                state.selectedTaskMemberId != membership.currentUserId,
        onBack = onBack,
    )
    Box(Modifier.fillMaxSize()) {
        when (state.screen) {
            SupabaseTeamScreen.HOME -> SupabaseTeamHomeScreen(
                membership,
                onShowTeamSettings,
                onShowAccountSettings,
                onShowHelp,
                { showLogoutAlert = true },
                onMemberTasks,
                { showSearch = true },
                adminMenuAction,
            )

            SupabaseTeamScreen.TASKS -> {
                // Each task is layered in order: lifecycle projection, today's completion,
                // notification plan, then any in-flight submit/accept attempt.
                val displayTasks = state.tasks.map { task ->
                    val lifecycleProjection = state.lifecycleProjection
                    val owned = lifecycleProjection?.apply(task, membership.currentUserId) ?: task
                    val completed = owned.projectCompletion(
                        membership.currentUserId,
                        state.completionEntries,
                        state.selectedTaskMemberId ?: membership.currentUserId,
                        LocalDate.now(ZoneId.of(membership.team.timezoneName)).toString(),
                    )
                    val notificationState = notificationSnapshot.value
                    val notified = completed.projectNotificationPlan(
                        membership.currentUserId,
                        notificationState,
                        membership.team.timezoneName,
                    )
                    // The first matching attempt wins. Both the snapshot and the attempt must
                    // belong to the current user, and conflicted attempts are ignored.
                    val completionAttempt = notificationState.attempts.firstOrNull { attempt ->
                        notificationState.owner == membership.currentUserId &&
                            attempt.owner == membership.currentUserId &&
                            attempt.item.subjectId == task.id &&
                            attempt.phase != "conflict" &&
                            attempt.action in setOf("submit", "accept")
                    }
                    completionAttempt?.let { attempt ->
                        TaskLifecycleProjection(
                            attempt.id,
                            attempt.owner,
                            attempt.item.teamId,
                            task.id,
                            attempt.item.taskVersion,
                            attempt.action,
                        ).apply(notified, membership.currentUserId)
                    } ?: notified
                }
                TasksScreen(
                    state.copy(tasks = displayTasks).toTaskUiState(membership),
                    onTaskTextChanged,
                    onCreateTask,
                    onTaskTabChanged,
                    onTaskClicked,
                    onTaskAdvance,
                    onTaskReturn,
                    onApproverChanged,
                    onUpdateTaskContent,
                    onTaskPriorityChanged,
                    onTaskPrivacyChanged,
                    true,
                    taskPermissions,
                    onTaskProfileToggle,
                    onBack,
                    onHome,
                    onTaskUserSelected,
                    onShowTeamSettings,
                    onShowAccountSettings,
                    {},
                    onShowHelp,
                    { showLogoutAlert = true },
                    onApproveJoinRequest,
                    onRejectJoinRequest,
                    movedReveal.value ?: state.taskRevealRequestId,
                    { taskId ->
                        movedReveal.value = null
                        // The local reveal is cleared before reporting so it cannot reappear after
                        // the state-side reveal is consumed.
                        onTaskRevealConsumed(taskId)
                    },
                    actions,
                    state.searchedTaskId,
                    adminMenuAction,
                    { showSearch = true },
                    actions.onShowTeam,
                )
            }

            SupabaseTeamScreen.TEAM_SETTINGS ->
                SupabaseTeamSettingsScreen(
                    state,
                    actions,
                    membership,
                    onToggleSettingsSection,
                    onToggleRoleMember,
                    onAdminChanged,
                    onLeaderChanged,
                    onLeaderMemberChanged,
                    onTeamNameChanged,
                    onSaveTeamName,
                    onCreateInvitation,
                    onRevokeInvitation,
                    onRotateInvitation,
                    onInvitationShareConsumed,
                    onShowTeamSettings,
                    onShowAccountSettings,
                    onShowHelp,
                    onBack,
                    onHome,
                    { showLogoutAlert = true },
                )

            SupabaseTeamScreen.ACCOUNT_SETTINGS -> {
                val ownMember = membership.members.firstOrNull { member -> member.id == membership.currentUserId }
                val isAdmin = TeamRole.ADMIN in membership.roles
                SupabaseAccountSettingsScreen(
                    state,
                    planningTimesActions,
                    ownMember,
                    isAdmin,
                    onAccountSurnameChanged,
                    onAccountPhoneChanged,
                    onAccountBirthdayChanged,
                    onSaveAccountProfile,
                    onDeleteAccount,
                    onDismissAccountDeletionError,
                    onShowTeamSettings,
                    onShowAccountSettings,
                    onShowHelp,
                    onBack,
                    onHome,
                    { showLogoutAlert = true },
                )
            }

            SupabaseTeamScreen.HELP -> {
                val canArchive = TeamRole.ADMIN in membership.roles
                SupabaseHelpScreen(
                    canArchive,
                    onShowTeamSettings,
                    onShowAccountSettings,
                    onShowHelp,
                    onBack,
                    { showLogoutAlert = true },
                )
            }
        }

        // The snackbar sits 72dp above the navigation bar inset.
        SnackbarHost(
            hostState = snackbarState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 72.dp),
            snackbar = { data -> Snackbar(data) },
        )
    }

    if (showSearch) {
        TaskSearchDialog(
            state.isBusy,
            { showSearch = false },
            actions.onSearch
        )
    }
    if (showReport) {
        TaskReportDialog(
            state.taskReport,
            actions.zone,
            state.isBusy,
            { showReport = false },
            actions.onReport
        )
    }
    // The dialog appears only while the requested id matches a loaded task. Otherwise nothing is
    // shown.
    state.completionRequestTaskId?.let { taskId ->
        state.tasks.firstOrNull { task -> task.id == taskId }?.let { task ->
            TaskTimeDialog(
                task,
                state.isBusy,
                actions.onCancelTime,
                { first: Long, second: Long ->
                    actions.onSubmitTime(task.id, first, second)
                },
            )
        }
    }
    if (showLogoutAlert) {
        // Both buttons close the dialog first. Only "Выйти" goes on to call onLogout.
        AlertDialog(
            onDismissRequest = { showLogoutAlert = false },
            confirmButton = { TextButton(onClick = { showLogoutAlert = false; onLogout() }) { Text("Выйти") } },
            dismissButton = { TextButton(onClick = { showLogoutAlert = false }) { Text("Остаться") } },
            title = { Text("Есть несохранённые изменения") },
        )
    }
}
