/*
 * Renders the signed-in team part of the app in Jetpack Compose. SupabaseTeamApp collects
 * TeamBootstrapViewModel state and binds each view model method into callbacks and a
 * TaskModelUiActions bundle. It then shows either the pre-membership screens or
 * SupabaseActiveTeamApp. The active shell switches on state.screen between home, tasks, team
 * settings, account settings and help, hosts the snackbar and the search, report, completion-time
 * and logout dialogs, and runs effects that turn notification runtime results into workspace
 * refreshes, task reveals and error snackbars. Before the tasks screen sees them, tasks pass
 * through local projections and are mapped into ElmevioTaskUiState by toTaskUiState; data flows
 * down from the view model and edits flow back up through the callbacks.
 */
package ru.elmevio.task.ui

import android.content.Context
import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import kotlinx.coroutines.launch
import ru.elmevio.task.R
import ru.elmevio.task.invitation.InvitationViewModel
import ru.elmevio.task.model.CompanyProfile
import ru.elmevio.task.model.JoinRequest
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskLifecycleProjection
import ru.elmevio.task.model.TaskPriority
import ru.elmevio.task.model.UserProfile
import ru.elmevio.task.notifications.NotificationPlanProjection
import ru.elmevio.task.notifications.NotificationRuntime
import ru.elmevio.task.notifications.NotificationSettings
import ru.elmevio.task.team.SupabaseTeamScreen
import ru.elmevio.task.team.SupabaseTeamSettingsSection
import ru.elmevio.task.team.TeamBootstrapUiState
import ru.elmevio.task.team.TeamBootstrapViewModel
import ru.elmevio.task.team.TeamInvitationStatus
import ru.elmevio.task.team.TeamMemberSummary
import ru.elmevio.task.team.TeamMembershipState
import ru.elmevio.task.team.TeamRole
import ru.elmevio.task.team.TeamRoleManagementPolicy
import ru.elmevio.task.team.creationMode
import ru.elmevio.task.team.projectCompletion
import ru.elmevio.task.viewmodel.AppScreen
import ru.elmevio.task.viewmodel.BottomNavigationAction
import ru.elmevio.task.viewmodel.ElmevioTaskUiState
import ru.elmevio.task.viewmodel.TaskPermissions
import ru.elmevio.task.viewmodel.TaskTab

// Items of the team settings list: status message, general settings, invitation and member roles.
private fun LazyListScope.settingsScreenLazyContent(
    state: TeamBootstrapUiState,
    onTeamSettingsSectionToggle: (SupabaseTeamSettingsSection) -> Unit,
    onTeamNameChange: (String) -> Unit,
    onUpdateTeamName: () -> Unit,
    companyTimezone: MutableState<String>,
    roundActualTaskTime: MutableState<Boolean>,
    membership: TeamMembershipState.ActiveMembership,
    actions: TaskModelUiActions,
    timezoneConfirmation: MutableState<Boolean>,
    onCreateInvitation: () -> Unit,
    onRegenerateInvitation: () -> Unit,
    onRevokeInvitation: (String) -> Unit,
    selectableMembers: List<TeamMemberSummary>,
    onExpandedRoleMemberIdChange: (String?) -> Unit,
    onAdminRoleChange: (TeamMemberSummary, Boolean) -> Unit,
    onLeaderModuleAccessChange: (TeamMemberSummary, Boolean) -> Unit,
    onLeaderManagedMemberChange: (TeamMemberSummary, TeamMemberSummary, Boolean) -> Unit
) {
            // This item is emitted even when state.message is null; it then composes nothing but
            // still takes an item slot at the top of the list.
            item {
                state.message?.let {
                    Text(it, Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.primary)
                }
            }
            // Expansion comes from the single value state.expandedSettingsSection, so at most one
            // of GENERAL, INVITATIONS and MEMBERS is open at a time. A header click hands its
            // section to onTeamSettingsSectionToggle and leaves opening or closing to the view
            // model.
            item {
                AccordionSection(
                    title = stringResource(R.string.general_company_settings),
                    expanded = state.expandedSettingsSection == SupabaseTeamSettingsSection.GENERAL,
                    onClick = { onTeamSettingsSectionToggle(SupabaseTeamSettingsSection.GENERAL) }
                ) {
                    // The team name lives in view model state, so each keystroke goes out through
                    // onTeamNameChange and returns as a new state.teamName. The field is locked
                    // while isBusy.
                    OutlinedTextField(
                        value = state.teamName,
                        onValueChange = onTeamNameChange,
                        label = { Text(stringResource(R.string.team_name_for_invitation)) },
                        enabled = !state.isBusy,
                        singleLine = true,
                        shape = appInputShape,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text(
                        stringResource(R.string.team_name_help),
                        Modifier.padding(top = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // A name of only spaces counts as blank, so the button stays disabled for it
                    // as well as for an empty name or a busy state.
                    Button(
                        onClick = onUpdateTeamName,
                        enabled = !state.isBusy && state.teamName.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
                    ) { Text(stringResource(R.string.save_team_name)) }
                    Spacer(Modifier.height(16.dp))
                    // Unlike the team name, the timezone is edited in the local companyTimezone
                    // state owned by SupabaseTeamSettingsScreen. Nothing reaches the view model
                    // until the Save button below.
                    OutlinedTextField(
                        value = companyTimezone.value,
                        onValueChange = { companyTimezone.value = it },
                        label = { Text(stringResource(R.string.company_timezone)) },
                        supportingText = { Text(stringResource(R.string.company_timezone_help)) },
                        enabled = !state.isBusy,
                        singleLine = true,
                        shape = appInputShape,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The toggle writes the local roundActualTaskTime state, which
                    // SupabaseTeamSettingsScreen seeds from the team's timeTrackingEnabled flag.
                    // Like the timezone, it is sent only when Save is pressed.
                    RoleToggle("Учёт фактического времени", roundActualTaskTime.value, !state.isBusy) {
                        roundActualTaskTime.value = it
                    }
                    // The enabled check looks at the untrimmed text, while saveTimezoneClick trims
                    // it. A field of spaces only is therefore blocked here, and surrounding spaces
                    // around a real zone are dropped on save.
                    TextButton(
                        onClick = {
                            // Timezone and the rounding flag are always sent together; a changed
                            // timezone asks for confirmation first.
                            saveTimezoneClick(
                                membership,
                                actions,
                                companyTimezone,
                                timezoneConfirmation,
                                roundActualTaskTime
                            )
                        },
                        enabled = !state.isBusy && companyTimezone.value.isNotBlank()
                    ) { Text(stringResource(R.string.save)) }
                }
            }
            item {
                AccordionSection(
                    title = stringResource(R.string.organization_invitation),
                    expanded = state.expandedSettingsSection == SupabaseTeamSettingsSection.INVITATIONS,
                    onClick = { onTeamSettingsSectionToggle(SupabaseTeamSettingsSection.INVITATIONS) }
                ) {
                    // The context is read during composition so that the click lambdas below can
                    // reach the clipboard service and start activities without reading a
                    // composition local themselves.
                    val localContext = LocalContext.current
                    // With no invitation, only a Create button is shown. It calls the same
                    // onCreateInvitation handler as Regenerate. The team's invitation is its newest
                    // one still active or expired; its link is known only once the app created it
                    // (the server keeps no token to show again).
                    membership.invitations
                        .filter { it.status == TeamInvitationStatus.ACTIVE || it.status == TeamInvitationStatus.EXPIRED }
                        .maxByOrNull { it.createdAt }?.let { invitation ->
                        val url = state.createdInvitationUrl
                        // The team id is shown next to the invitation, above its expiry line.
                        Text(stringResource(R.string.team_id_invitation_label))
                        Text(membership.team.id, style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(8.dp))
                        // The expiry shown is createdInvitationExpiresAt from the last create or
                        // regenerate when it is set, and otherwise the stored invitation's
                        // expiresAt. formatRuByTeam formats it in the team's timezone, not the
                        // device's.
                        Text(stringResource(R.string.invite_expires_at, formatRuByTeam(state.createdInvitationExpiresAt ?: invitation.expiresAt, membership.team.timezoneName)))
                        // An expired invitation still passes the filter above, so it keeps its
                        // buttons and gets an extra error-coloured status line.
                        if (invitation.status == TeamInvitationStatus.EXPIRED) Text(stringResource(R.string.invitation_expired_status), color = MaterialTheme.colorScheme.error)
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // Copy and Share appear only while state.createdInvitationUrl is
                            // known, so an invitation loaded from the server shows just Regenerate
                            // and Delete. getSystemService returns Any?, so a missing clipboard
                            // service skips the copy; otherwise the result is cast to
                            // ClipboardManager and the URL becomes the primary clip labelled
                            // "invitation".
                            if (url != null) TextButton(onClick = {
                                localContext.getSystemService(android.content.Context.CLIPBOARD_SERVICE)?.let {
                                    (it as android.content.ClipboardManager).setPrimaryClip(android.content.ClipData.newPlainText("invitation", url))
                                }
                            }) { Text(stringResource(R.string.copy)) }
                            // Share wraps an ACTION_SEND text/plain intent carrying the URL in a
                            // system chooser with no title and starts it from the context captured
                            // above.
                            if (url != null) TextButton(onClick = {
                                localContext.let { val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(android.content.Intent.EXTRA_TEXT, url) }; it.startActivity(android.content.Intent.createChooser(intent, null)) }
                            }) { Text(stringResource(R.string.share)) }
                            TextButton(onClick = onCreateInvitation) { Text(stringResource(R.string.regenerate)) }
                        }
                        // Delete passes the id of the invitation picked by the filter above to
                        // onRevokeInvitation.
                        TextButton(onClick = { onRevokeInvitation(invitation.id) }) { Text(stringResource(R.string.delete)) }
                    } ?: Button(onClick = onCreateInvitation, enabled = !state.isBusy) { Text(stringResource(R.string.create)) }
                }
            }
            item {
                AccordionSection(
                    title = stringResource(R.string.employee_management),
                    expanded = state.expandedSettingsSection == SupabaseTeamSettingsSection.MEMBERS,
                    onClick = { onTeamSettingsSectionToggle(SupabaseTeamSettingsSection.MEMBERS) }
                ) {
                    // Rows follow the order of selectableMembers, which SupabaseTeamSettingsScreen
                    // builds with the current user first and then surnames in case-insensitive
                    // order. Each row reads its admin and leader flags from membership.adminIds
                    // and membership.leaderIds.
                    selectableMembers.forEach { member ->
                        val isAdmin = member.id in membership.adminIds
                        val isLeader = member.id in membership.leaderIds
                        // TeamRoleManagementPolicy decides whether this member is the last active
                        // admin. When it is, the admin switch below is disabled and a constraint
                        // note explains why.
                        val lastAdmin = TeamRoleManagementPolicy.isLastActiveAdmin(membership, member.id)

                        Text(
                            member.surname,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.fillMaxWidth()
                                .clickable(enabled = !state.isBusy) {
                                    // A name click reports the member id and nothing else. Which
                                    // row opens is decided by the view model through
                                    // state.expandedRoleMemberId, compared below. Clicks are
                                    // ignored while busy.
                                    onExpandedRoleMemberIdChange(member.id)
                                }
                                .padding(vertical = 16.dp)
                        )

                        // Role controls render only for the member whose id equals
                        // state.expandedRoleMemberId, so at most one member is expanded at a time.
                        if (state.expandedRoleMemberId == member.id) {
                            // The admin switch needs a non-busy state, an active member and a
                            // member who is not the last active admin. For example, a team's only
                            // active admin sees the switch on but disabled, with the last-admin
                            // note under it.
                            RoleToggle(stringResource(R.string.administrator), isAdmin, !state.isBusy && member.isActive && !lastAdmin, { onAdminRoleChange(member, it) })
                            if (lastAdmin) ConstraintText(stringResource(R.string.last_admin_required))
                            // The leader switch has no last-admin rule; only a busy state or an
                            // inactive member disables it.
                            RoleToggle(stringResource(R.string.leader), isLeader, !state.isBusy && member.isActive, { onLeaderModuleAccessChange(member, it) })
                            // The managed-member list depends on membership.leaderIds, not on the
                            // switch itself. After turning the leader switch on, the list appears
                            // only once the updated membership arrives.
                            if (isLeader) {
                                Text(stringResource(R.string.leader_team_members), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
                                // Checked state comes from membership.leaderMemberIds for this
                                // leader. A leader with no entry gets an empty set, so every
                                // checkbox starts unchecked.
                                val selected = membership.leaderMemberIds[member.id].orEmpty()
                                // The candidates come from TeamRoleManagementPolicy, not from
                                // selectableMembers, so this list can differ from the members
                                // shown above.
                                val available = TeamRoleManagementPolicy.availableLeaderMembers(membership, member.id)
                                if (available.isEmpty()) ConstraintText(stringResource(R.string.no_available_team_members))
                                available.forEach { managed ->
                                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                        // Each change reports the leader, the managed member and
                                        // the new checked value. The box redraws only when
                                        // membership.leaderMemberIds changes, not on the local
                                        // click.
                                        Checkbox(checked = managed.id in selected, onCheckedChange = { checked -> onLeaderManagedMemberChange(member, managed, checked) }, enabled = !state.isBusy)
                                        Text(managed.surname, style = MaterialTheme.typography.bodyMedium)
                                    }
                                }
                            }
                            // This note explains why an inactive member's role switches above are
                            // disabled.
                            if (!member.isActive) ConstraintText(stringResource(R.string.access_suspended))
                        }
                        // The divider follows every member row, expanded or not.
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    }
                }
            }
}

// Body of TeamSettingsListContent: the settings list's items from its captured arguments. The holder keeps
// the list's earlier form: one MutableState for the timezone confirmation, one handler that both
// creates and regenerates the invitation, and a revoke handler without the invitation id.
internal fun teamSettingsListContent(
    state: TeamBootstrapUiState,
    onTeamSettingsSectionToggle: (SupabaseTeamSettingsSection) -> Unit,
    onTeamNameChange: (String) -> Unit,
    onUpdateTeamName: () -> Unit,
    companyTimezone: MutableState<String>,
    roundActualTaskTime: MutableState<Boolean>,
    membership: TeamMembershipState.ActiveMembership,
    actions: TaskModelUiActions,
    timezoneConfirmation: MutableState<Boolean>,
    onRegenerateInvitation: () -> Unit,
    onRevokeInvitation: () -> Unit,
    selectableMembers: List<TeamMemberSummary>,
    onExpandedRoleMemberIdChange: (String?) -> Unit,
    onAdminRoleChange: (TeamMemberSummary, Boolean) -> Unit,
    onLeaderModuleAccessChange: (TeamMemberSummary, Boolean) -> Unit,
    onLeaderManagedMemberChange: (TeamMemberSummary, TeamMemberSummary, Boolean) -> Unit,
    lazyListScope: LazyListScope,
) = lazyListScope.settingsScreenLazyContent(
    state, onTeamSettingsSectionToggle, onTeamNameChange,
    onUpdateTeamName, companyTimezone, roundActualTaskTime,
    membership, actions, timezoneConfirmation, onRegenerateInvitation, onRegenerateInvitation,
    { onRevokeInvitation() }, selectableMembers, onExpandedRoleMemberIdChange,
    onAdminRoleChange,
    onLeaderModuleAccessChange,
    onLeaderManagedMemberChange,
)

// Help items for the Supabase team screens, each pairing a title resource with a text resource.
private val supabaseHelpItems = listOf(
    SupabaseHelpItem(R.string.supabase_help_time_title, R.string.supabase_help_time_text),
    SupabaseHelpItem(R.string.supabase_help_getting_started_title, R.string.supabase_help_getting_started_text),
    SupabaseHelpItem(R.string.supabase_help_team_title, R.string.supabase_help_team_text),
    SupabaseHelpItem(R.string.supabase_help_settings_title, R.string.supabase_help_settings_text),
    SupabaseHelpItem(R.string.supabase_help_roles_title, R.string.supabase_help_roles_text),
    SupabaseHelpItem(R.string.supabase_help_invitation_title, R.string.supabase_help_invitation_text),
    SupabaseHelpItem(R.string.help_notifications_title, R.string.help_notifications_text),
    SupabaseHelpItem(R.string.supabase_help_tasks_title, R.string.supabase_help_tasks_text),
    SupabaseHelpItem(R.string.supabase_help_priorities_title, R.string.supabase_help_priorities_text),
    SupabaseHelpItem(R.string.supabase_help_private_title, R.string.supabase_help_private_text),
    SupabaseHelpItem(R.string.supabase_help_completion_title, R.string.supabase_help_completion_text),
    SupabaseHelpItem(R.string.supabase_help_acceptance_title, R.string.supabase_help_acceptance_text),
    SupabaseHelpItem(R.string.supabase_help_approver_title, R.string.supabase_help_approver_text),
    SupabaseHelpItem(R.string.supabase_help_delegation_title, R.string.supabase_help_delegation_text),
    SupabaseHelpItem(R.string.supabase_help_active_title, R.string.supabase_help_active_text),
    SupabaseHelpItem(R.string.supabase_help_archive_title, R.string.supabase_help_archive_text),
    SupabaseHelpItem(R.string.supabase_help_task_content_title, R.string.supabase_help_task_content_text),
    SupabaseHelpItem(R.string.supabase_help_join_requests_title, R.string.supabase_help_join_requests_text),
    SupabaseHelpItem(R.string.supabase_help_account_title, R.string.supabase_help_account_text)
)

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
    // The logout confirmation, search and report flags are local to this composition, not kept in
    // the view model, so they start false whenever the shell enters composition again.
    var showLogoutAlert by remember { mutableStateOf(false) }
    val snackbarState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()
    // The lambda is remembered per coroutine scope, so it stays stable across recompositions. It
    // launches rather than suspends because onFeedback is a plain (String) -> Unit. Each call
    // queues one snackbar, and SnackbarHostState shows them one at a time. The trailing Unit makes
    // the lambda return Unit instead of the launched Job.
    val mutationSnackbar = remember(coroutineScope) {
        { message: String ->
            coroutineScope.launch { snackbarState.showSnackbar(message) }
            Unit
        }
    }
    // Every screen and the search dialog receive this copy, whose onFeedback shows its string
    // argument in this host's snackbar.
    val actions = taskModelActions.copy(onFeedback = mutationSnackbar)
    var showSearch by remember { mutableStateOf(false) }
    val archiveContext = LocalContext.current
    // The receipt starts from the string set stored under "seen" in private SharedPreferences and
    // gets a writer that stores a new set there. The writer uses commit() inside check(), so a
    // failed synchronous write throws IllegalStateException instead of being ignored.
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
    // The effect runs each time state.archiveHapticReceipt changes, and the haptic fires only when
    // archiveReceipt.consume returns true. HapticFeedbackConstants.CONFIRM exists from API 30 (R),
    // so older devices get KEYBOARD_TAP instead.
    LaunchedEffect(state.archiveHapticReceipt) {
        if (archiveReceipt.consume(state.archiveHapticReceipt)) {
            archiveView.performHapticFeedback(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.KEYBOARD_TAP)
        }
    }
    val notificationContext = LocalContext.current
    // The runtime is fetched once while this shell stays in composition. Its state flow is
    // collected with lifecycle awareness, so updates pause while the lifecycle is below STARTED.
    val notificationRuntime = remember {
        NotificationRuntime.get(notificationContext)
    }
    val notificationSnapshot = notificationRuntime.state.collectAsStateWithLifecycle()
    // Only confirmed plan projections count toward a workspace refresh; their command ids form the
    // set that the effect below compares.
    val attentionProjections =
        notificationSnapshot.value.planProjections.values.filter(NotificationPlanProjection::confirmed)
    val acceptedProjectionIds = attentionProjections.map(NotificationPlanProjection::commandId).toSet()
    // The set is seeded with the ids already confirmed at first composition and re-seeded when the
    // current user changes. Projections that were confirmed before the shell appeared therefore
    // never trigger a refresh.
    val refreshedMoves = remember(membership.currentUserId) { mutableStateOf(acceptedProjectionIds) }
    val receiptBinding = notificationSnapshot.value.binding
    // Example: refreshedMoves is {a} and the confirmed ids become {a, b}. {b} is new and the
    // snapshot owner is the current user, so the set becomes {a, b} and onWorkspaceRefresh runs
    // once. If the ids then drop to {b}, the difference is empty and nothing happens. The effect
    // is also keyed on the binding, so a new binding re-runs the check.
    LaunchedEffect(receiptBinding, acceptedProjectionIds) {
        if (notificationSnapshot.value.owner == membership.currentUserId &&
            (acceptedProjectionIds - refreshedMoves.value).isNotEmpty()
        ) {
            refreshedMoves.value = acceptedProjectionIds
            actions.onWorkspaceRefresh()
        }
    }
    // Unlike the refresh set, this takes the newest of all projections by movedAtMs, confirmed or
    // not. It is null when there are no projections.
    val attentionProjection =
        notificationSnapshot.value.planProjections.values.maxByOrNull(NotificationPlanProjection::movedAtMs)
    // The consumed command is seeded with the newest command at first composition, so a move that
    // already exists when the shell appears is never revealed.
    val consumedMove = remember(membership.currentUserId) {
        mutableStateOf(attentionProjection?.commandId)
    }
    // The reveal resets to null whenever the user, the selected member or the task tab changes,
    // dropping a reveal that belonged to another list.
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
        // The order matters here. The command is marked consumed before the conditions are tested,
        // so a move that fails them (another team, a non-active tab, a colleague's list) is not
        // revealed later when the user switches back.
        val move = attentionProjection ?: return@LaunchedEffect
        if (consumedMove.value == move.commandId) return@LaunchedEffect
        consumedMove.value = move.commandId
        if (notificationSnapshot.value.owner == membership.currentUserId &&
            move.teamId == membership.team.id &&
            state.taskTab == TaskTab.ACTIVE &&
            (state.selectedTaskMemberId == null ||
                state.selectedTaskMemberId == membership.currentUserId)
        ) {
            // This id overrides state.taskRevealRequestId in TasksScreen until that screen reports
            // the reveal as consumed.
            movedReveal.value = move.taskId
        }
    }
    // The effect is keyed on the error value. A new error text shows one snackbar, while the same
    // text again or a null error shows nothing.
    LaunchedEffect(notificationSnapshot.value.error) {
        notificationSnapshot.value.error?.let { message ->
            snackbarState.showSnackbar(message)
        }
    }
    // Each change to the task list or the membership asks the notification runtime to sync again.
    LaunchedEffect(state.tasks, state.membership) {
        NotificationRuntime.get(notificationContext).requestSync()
    }
    var showReport by remember { mutableStateOf(false) }
    // Only members with the ADMIN or LEADER role get a report action; everyone else passes null to
    // the home and tasks top bars. The remember sits inside one branch, so the lambda is created
    // again if the role check flips.
    val adminMenuAction: (() -> Unit)? =
        if (membership.roles.any { it == TeamRole.ADMIN || it == TeamRole.LEADER }) {
            remember { { showReport = true } }
        } else {
            null
        }
    val pendingFeedback = state.taskFeedback
    // The effect is keyed on the feedback id. The snackbar shows first, and only after it is
    // dismissed or times out is the id reported consumed. If a newer id arrives before then, this
    // coroutine is cancelled and the older id is not reported from here.
    LaunchedEffect(pendingFeedback?.id) {
        val pending = state.taskFeedback ?: return@LaunchedEffect
        snackbarState.showSnackbar(pending.message)
        onTaskFeedbackConsumed(pending.id)
    }

    // The effect runs when the retry prompt, the pending-write flag or the busy flag change, and
    // only shows the snackbar while a write is pending and nothing is busy. The indefinite
    // snackbar stays until the user acts on it or dismisses it. A key change cancels the
    // coroutine, and showSnackbar removes its snackbar on cancellation. Only the action button
    // triggers onRetryTaskWrite; dismissing just closes the snackbar.
    LaunchedEffect(
        state.taskRetryPrompt,
        state.hasPendingTaskWrite,
        state.isBusy,
    ) {
        if (!state.hasPendingTaskWrite || state.isBusy) return@LaunchedEffect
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

    // Back is intercepted everywhere except on the tasks screen showing the current user's own
    // list, where the system back handling applies. For example, on TASKS with
    // selectedTaskMemberId set to a colleague, back goes to onBack.
    BackHandler(
        enabled =
            state.screen != SupabaseTeamScreen.TASKS ||
                state.selectedTaskMemberId != membership.currentUserId,
        onBack = onBack,
    )
    Box(Modifier.fillMaxSize()) {
        when (state.screen) {
            // HOME lists the team with search, report and logout entry points. Tapping a member
            // opens that member's tasks through onMemberTasks.
            SupabaseTeamScreen.HOME -> SupabaseTeamHomeScreen(
                membership,
                onShowTeamSettings,
                onShowAccountSettings,
                onShowHelp,
                { showLogoutAlert = true },
                onMemberTasks,
                { showSearch = true },
                adminMenuAction,
                state.message,
            )

            SupabaseTeamScreen.TASKS -> {
                // Each task passes through up to four local overlays in this order: the pending
                // lifecycle projection, completion entries for the viewed member on today's team
                // date, the notification plan, and a lifecycle projection built from an in-flight
                // submit or accept attempt. The result replaces state.tasks only for TasksScreen.
                val displayTasks = state.tasks.map { task ->
                    val lifecycleProjection = state.lifecycleProjection
                    val owned = lifecycleProjection?.apply(task, membership.currentUserId) ?: task
                    // The date is LocalDate.toString in the team's timezone, an ISO yyyy-MM-dd
                    // string, so "today" follows the team's clock rather than the device's. The
                    // viewed member falls back to the current user when none is selected.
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
                    // An attempt counts only if the snapshot and the attempt both belong to the
                    // current user, it targets this task, its action is submit or accept, and its
                    // phase is not "conflict". The first match wins.
                    val completionAttempt = notificationState.attempts.firstOrNull { attempt ->
                        notificationState.owner == membership.currentUserId &&
                            attempt.owner == membership.currentUserId &&
                            attempt.item.subjectId == task.id &&
                            attempt.phase != "conflict" &&
                            attempt.action in setOf("submit", "accept")
                    }
                    // The matching attempt is turned into a TaskLifecycleProjection and applied to
                    // the notified task, so the attempt's action is reflected in the displayed
                    // task. With no match, the notified task is used as it is.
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
                // TasksScreen receives the projected list through toTaskUiState, while the dialogs
                // below still look tasks up in the unprojected state.tasks.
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
                        // The local reveal is cleared before consumption is reported, so later
                        // reveals fall back to state.taskRevealRequestId.
                        onTaskRevealConsumed(taskId)
                    },
                    actions,
                    state.searchedTaskId,
                    adminMenuAction,
                    { showSearch = true },
                    actions.onShowTeam,
                )
            }

            // The settings screen gets the snackbar-wired actions, whose onTeamSettings saves the
            // timezone together with the time tracking flag.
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
                // ownMember is null when the current user is not in members; the read-only email
                // field then shows empty text.
                val ownMember = membership.members.firstOrNull { member -> member.id == membership.currentUserId }
                // Admin here comes from membership.roles, whereas toTaskUiState derives
                // isCurrentUserAdmin from membership.adminIds.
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
                val isAdmin = TeamRole.ADMIN in membership.roles
                SupabaseHelpScreen(
                    isAdmin,
                    onShowTeamSettings,
                    onShowAccountSettings,
                    onShowHelp,
                    onBack,
                    { showLogoutAlert = true },
                )
            }
        }

        // This single host shows every snackbar launched in this shell. It sits over whichever
        // screen is active, aligned to the bottom and raised by the navigation bar inset plus
        // 72dp.
        SnackbarHost(
            hostState = snackbarState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 72.dp),
            snackbar = { data -> Snackbar(data) },
        )
    }

    // The search dialog sends its query through actions.onSearch; closing it only clears the local
    // flag.
    if (showSearch) {
        TaskSearchDialog(
            state.isBusy,
            { showSearch = false },
            actions.onSearch
        )
    }
    // showReport becomes true only through adminMenuAction, so the report dialog can open only for
    // admins and leaders. It formats the report with actions.zone, the team's timezone.
    if (showReport) {
        TaskReportDialog(
            state.taskReport,
            actions.zone,
            state.isBusy,
            { showReport = false },
            actions.onReport
        )
    }
    // The dialog shows while state.completionRequestTaskId names a task in state.tasks; if no task
    // matches, no dialog appears. Submit passes the task id with the entered days and minutes to
    // onSubmitTime, and cancel goes to onCancelTime.
    state.completionRequestTaskId?.let { taskId ->
        state.tasks.firstOrNull { task -> task.id == taskId }?.let { task ->
            TaskTimeDialog(
                task,
                state.isBusy,
                actions.onCancelTime,
                { days: Long, minutes: Long ->
                    actions.onSubmitTime(task.id, days, minutes)
                },
            )
        }
    }
    // Confirming closes the dialog before onLogout runs. Dismissing, or tapping outside, only
    // closes it.
    if (showLogoutAlert) {
        AlertDialog(
            onDismissRequest = { showLogoutAlert = false },
            confirmButton = { TextButton(onClick = { showLogoutAlert = false; onLogout() }) { Text("Выйти") } },
            dismissButton = { TextButton(onClick = { showLogoutAlert = false }) { Text("Остаться") } },
            title = { Text("Есть несохранённые изменения") },
        )
    }
}

// Body of the restart holder ActiveMembershipComposable: renders SupabaseActiveTeamApp again from
// its captured arguments (by position).
internal fun activeMembershipComposable(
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
    changed: Int,
    changed1: Int,
    changed2: Int,
    changed3: Int,
    changed4: Int,
    composer: Composer,
    force: Int?,
) = composeFromHolder(composer, changed or 1) {
    // The arguments go to SupabaseActiveTeamApp in declaration order. Of the extra parameters,
    // only changed reaches composeFromHolder, with its lowest bit set.
    SupabaseActiveTeamApp(
        state, taskModelActions, membership, onShowTeamSettings, onShowAccountSettings, onShowHelp, onBack, onHome,
        onToggleSettingsSection, onToggleRoleMember,
        onAdminChanged, onLeaderChanged,
        onLeaderMemberChanged, onTeamNameChanged,
        onSaveTeamName, onAccountSurnameChanged, onAccountPhoneChanged,
        onAccountBirthdayChanged, onSaveAccountProfile, planningTimesActions, onDeleteAccount,
        onDismissAccountDeletionError, onCreateInvitation, onRevokeInvitation, onRotateInvitation,
        onInvitationShareConsumed, onApproveJoinRequest, onRejectJoinRequest, onMemberTasks, onTaskTextChanged,
        onCreateTask, onTaskTabChanged, onTaskClicked, onTaskAdvance,
        onTaskReturn, onApproverChanged,
        onUpdateTaskContent, onTaskPriorityChanged,
        onTaskPrivacyChanged, taskPermissions,
        onTaskProfileToggle, onTaskUserSelected, onTaskFeedbackConsumed,
        onTaskRevealConsumed, onLogout,
    )
}

/**
 * The home screen shows a top bar whose navigation icon opens search, an optional primary-coloured
 * message, and a lazy list of membership.members keyed by id. Ids must be unique because
 * LazyColumn rejects duplicate keys. A missing or blank avatarPath becomes an empty string, and
 * the member row's more action opens that member's tasks.
 */
@Composable
private fun SupabaseTeamHomeScreen(
    membership: TeamMembershipState.ActiveMembership,
    onTeamSettings: () -> Unit,
    onAccountSettings: () -> Unit,
    onHelp: () -> Unit,
    onLogout: () -> Unit,
    onMemberClick: (String) -> Unit,
    onSearch: () -> Unit,
    onReport: (() -> Unit)?,
    message: String?,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        WorkTopBar(
            title = stringResource(R.string.employees),
            isAdmin = TeamRole.ADMIN in membership.roles,
            navigationIcon = TopBarNavigationIcon.SEARCH,
            onNavigationClick = onSearch,
            onTeamSettings = onTeamSettings,
            onAccountSettings = onAccountSettings,
            onHelp = onHelp,
            onLogout = onLogout,
            onReport = onReport
        )
        message?.let { Text(it, Modifier.padding(8.dp), color = MaterialTheme.colorScheme.primary) }
        // weight(1f) gives the list all the height left under the top bar and the message.
        LazyColumn(
            modifier = Modifier.weight(1f)
        ) {
            items(membership.members, key = { it.id }) { member ->
                WorkListItem(
                    avatar = member.avatarPath?.takeIf { it.isNotBlank() } ?: "",
                    title = member.surname,
                    showEnabledSwitch = false,
                    onMoreClick = { onMemberClick(member.id) }
                )
            }
        }
    }
}

// Team settings screen: company, members and invitation sections, the invitation share
// effect and the timezone change confirmation.
@androidx.compose.runtime.Composable
private fun SupabaseTeamSettingsScreen(
    state: ru.elmevio.task.team.TeamBootstrapUiState,
    actions: TaskModelUiActions,
    membership: ru.elmevio.task.team.TeamMembershipState.ActiveMembership,
    onToggleSettingsSection: (ru.elmevio.task.team.SupabaseTeamSettingsSection) -> Unit,
    onToggleRoleMember: (String) -> Unit,
    onAdminChanged: (String, Boolean) -> Unit,
    onLeaderChanged: (String, Boolean) -> Unit,
    onLeaderMemberChanged: (String, String, Boolean) -> Unit,
    onTeamNameChanged: (String) -> Unit,
    onSaveTeamName: () -> Unit,
    onCreateInvitation: () -> Unit,
    onRevokeInvitation: (String) -> Unit,
    onRotateInvitation: () -> Unit,
    onInvitationShareConsumed: () -> Unit,
    onShowTeamSettings: () -> Unit,
    onShowAccountSettings: () -> Unit,
    onShowHelp: () -> Unit,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onLogout: () -> Unit
) {
    // This context starts the share chooser in the effect below.
    val context = androidx.compose.ui.platform.LocalContext.current
    // The local timezone edit is keyed on the team's stored timezone. It is discarded and
    // re-seeded whenever the server value changes, for example after a confirmed save.
    val timezoneName = androidx.compose.runtime.remember(membership.team.timezoneName) {
        androidx.compose.runtime.mutableStateOf(membership.team.timezoneName)
    }
    // The time tracking flag follows the same rule: a new stored value replaces any local edit.
    val timeTrackingEnabled = androidx.compose.runtime.remember(membership.team.timeTrackingEnabled) {
        androidx.compose.runtime.mutableStateOf(membership.team.timeTrackingEnabled)
    }
    // The confirmation flag is not keyed, so an open dialog survives team updates until it is
    // confirmed or dismissed.
    val confirmOpen = androidx.compose.runtime.remember {
        androidx.compose.runtime.mutableStateOf(false)
    }
    // Profiles with deletedAt set are left out. Example: with current user "Zorin" and others
    // "bob" and "Alice", the order is Zorin, Alice, bob, because true sorts before false under
    // compareByDescending and surnames then compare without case.
    val selectableMembers = membership.knownProfiles
        .filter { profile -> profile.deletedAt == null }
        .sortedWith(
            compareByDescending<ru.elmevio.task.team.TeamMemberSummary> {
                profile -> profile.id == membership.currentUserId
            }.thenBy(String.CASE_INSENSITIVE_ORDER) { profile -> profile.surname }
        )
    // When invitationShareText becomes non-null, this opens the system chooser with that text and
    // reports it consumed right after starting the chooser, without waiting for the user's choice.
    androidx.compose.runtime.LaunchedEffect(state.invitationShareText) {
        val invitation = state.invitationShareText ?: return@LaunchedEffect
        context.startActivity(
            android.content.Intent.createChooser(
                android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(android.content.Intent.EXTRA_TEXT, invitation)
                },
                "Поделиться приглашением"
            )
        )
        onInvitationShareConsumed()
    }
    androidx.compose.foundation.layout.Column(
        modifier = androidx.compose.ui.Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        // isAdmin is fixed to true on this screen, whatever the member's roles are.
        WorkTopBar(
            title = androidx.compose.ui.res.stringResource(R.string.company_settings),
            isAdmin = true,
            navigationIcon = TopBarNavigationIcon.BACK,
            onNavigationClick = onBack,
            onTeamSettings = onShowTeamSettings,
            onAccountSettings = onShowAccountSettings,
            onHelp = onShowHelp,
            onLogout = onLogout
        )
        androidx.compose.foundation.lazy.LazyColumn(
            modifier = androidx.compose.ui.Modifier
                .weight(1f)
                .padding(horizontal = 24.dp)
        ) {
            // The timezone, flag and confirmation are passed as MutableState, so the list items
            // and the dialog below edit the same values. onRotateInvitation fills the regenerate
            // slot, a null expanded-member id is dropped before onToggleRoleMember, and member
            // objects are reduced to their ids for the view model.
            settingsScreenLazyContent(
                state,
                onToggleSettingsSection,
                onTeamNameChanged,
                onSaveTeamName,
                timezoneName,
                timeTrackingEnabled,
                membership,
                actions,
                confirmOpen,
                onCreateInvitation,
                onRotateInvitation,
                onRevokeInvitation,
                selectableMembers,
                { memberId -> memberId?.let(onToggleRoleMember) },
                { member, enabled -> onMemberAdminChange(onAdminChanged, member, enabled) },
                { member, enabled -> onMemberLeaderChange(onLeaderChanged, member, enabled) },
                { leader, member, assigned -> onMemberPairChange(onLeaderMemberChanged, leader, member, assigned) }
            )
        }
        // The bottom bar offers only HOME and calls onHome on click.
        BottomOnlyNavigationBar(
            selectedAction = ru.elmevio.task.viewmodel.BottomNavigationAction.HOME,
            onActionClick = { onHome() }
        )
    }
    // Saving a changed timezone only opens this dialog. The change is sent to the team only on
    // confirm.
    if (confirmOpen.value) {
        // Dismissing only closes the dialog. The edited timezone stays in the field until the
        // stored team timezone changes or the screen leaves composition.
        ru.elmevio.task.ui.TaskConfirmation(
            title = "Изменить часовую зону команды",
            message = "Будущие сроки и КД сохранят местные дату и часы, но абсолютное время пересчитается. Исторические события останутся без изменений.",
            onDismiss = { confirmOpen.value = false },
            onConfirm = {
                confirmTimezoneChange(actions, confirmOpen, timezoneName, timeTrackingEnabled)
            }
        )
    }
}

// Body of the restart holder TeamSettingsScreenComposable: renders SupabaseTeamSettingsScreen again from
// its captured arguments (by position).
internal fun teamSettingsScreenComposable(
    state: TeamBootstrapUiState,
    actions: TaskModelUiActions,
    membership: TeamMembershipState.ActiveMembership,
    onToggleSettingsSection: (SupabaseTeamSettingsSection) -> Unit,
    onToggleRoleMember: (String) -> Unit,
    onAdminChanged: (String, Boolean) -> Unit,
    onLeaderChanged: (String, Boolean) -> Unit,
    onLeaderMemberChanged: (String, String, Boolean) -> Unit,
    onTeamNameChanged: (String) -> Unit,
    onSaveTeamName: () -> Unit,
    onCreateInvitation: () -> Unit,
    onRevokeInvitation: (String) -> Unit,
    onRotateInvitation: () -> Unit,
    onInvitationShareConsumed: () -> Unit,
    onShowTeamSettings: () -> Unit,
    onShowAccountSettings: () -> Unit,
    onShowHelp: () -> Unit,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onLogout: () -> Unit,
    changed: Int,
    changed1: Int,
    composer: Composer,
    force: Int?,
) = composeFromHolder(composer, changed or 1) {
    // The arguments go to SupabaseTeamSettingsScreen in declaration order. Only changed reaches
    // composeFromHolder, with its lowest bit set.
    SupabaseTeamSettingsScreen(
        state, actions, membership, onToggleSettingsSection,
        onToggleRoleMember, onAdminChanged, onLeaderChanged,
        onLeaderMemberChanged, onTeamNameChanged,
        onSaveTeamName, onCreateInvitation, onRevokeInvitation, onRotateInvitation, onInvitationShareConsumed,
        onShowTeamSettings, onShowAccountSettings, onShowHelp, onBack, onHome, onLogout,
    )
}

private fun readTimezone(state: MutableState<String>): String = state.value

private fun readTimeTracking(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// A changed timezone has to be confirmed first; otherwise the settings are saved right away.
private fun saveTimezoneClick(
    membership: TeamMembershipState.ActiveMembership,
    actions: TaskModelUiActions,
    timezoneState: MutableState<String>,
    confirmationState: MutableState<Boolean>,
    timeTrackingState: MutableState<Boolean>
) {
    val newTimezone = readTimezone(timezoneState).trim()
    // Example: a field of "  Asia/Tokyo " on a team stored as "Asia/Tokyo" trims to an equal
    // value, so no dialog opens and onTeamSettings gets "Asia/Tokyo" and the current flag. Any
    // other zone only raises the confirmation flag and sends nothing yet.
    val changed = newTimezone != membership.team.timezoneName
    if (changed) {
        writeFlag(confirmationState, true)
    } else {
        actions.onTeamSettings(newTimezone, readTimeTracking(timeTrackingState))
    }
}

@Composable
private fun androidx.compose.foundation.layout.ColumnScope.InviteSection(
    onInvite: () -> Unit,
    state: TeamBootstrapUiState,
    onCancel: () -> Unit
) {
    Button(onClick = onInvite, enabled = !state.isBusy) {
        Text(if (state.isBusy) "Подготавливаем…" else "Отправить приглашение")
    }
    Text(
        text = "Ссылка действует до начала следующего дня по времени команды.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
    TextButton(onClick = onCancel, enabled = !state.isBusy) {
        Text("Отмена")
    }
}

private fun onMemberClick(onChange: (String) -> Unit, summary: TeamMemberSummary) {
    onChange(summary.id)
}

/**
 * These adapters turn member objects into the id-based callbacks of the view model, keeping the
 * new value unchanged.
 */
private fun onMemberAdminChange(onChange: (String, Boolean) -> Unit, summary: TeamMemberSummary, value: Boolean) {
    onChange(summary.id, value)
}

private fun onMemberLeaderChange(onChange: (String, Boolean) -> Unit, summary: TeamMemberSummary, value: Boolean) {
    onChange(summary.id, value)
}

private fun onMemberPairChange(
    onChange: (String, String, Boolean) -> Unit,
    leader: TeamMemberSummary,
    member: TeamMemberSummary,
    value: Boolean
) {
    // The leader's id is passed first and the member's after it.
    onChange(leader.id, member.id, value)
}

/**
 * The dialog closes first, then the trimmed timezone is sent with the flag value as it stands at
 * confirmation, not as it stood when Save was pressed.
 */
private fun confirmTimezoneChange(
    actions: TaskModelUiActions,
    confirmationState: MutableState<Boolean>,
    timezoneState: MutableState<String>,
    timeTrackingState: MutableState<Boolean>
) {
    writeFlag(confirmationState, false)
    actions.onTeamSettings(readTimezone(timezoneState).trim(), readTimeTracking(timeTrackingState))
}

/**
 * Shows account settings. Field values come from state and edits go out through callbacks; only
 * the deletion dialog stage, the typed confirmation and an impossible birthday's flag are kept locally.
 */
@Composable
private fun SupabaseAccountSettingsScreen(
    state: TeamBootstrapUiState,
    planningTimesActions: PlanningTimesActions,
    ownMember: TeamMemberSummary?,
    isAdmin: Boolean,
    onAccountSurnameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onBirthdayChange: (Date?) -> Unit,
    onSaveClick: () -> Unit,
    onFinalAccountDeletionConfirm: () -> Unit,
    onAccountDeletionErrorDismiss: () -> Unit,
    onShowTeamSettings: () -> Unit,
    onShowAccountSettings: () -> Unit,
    onShowHelp: () -> Unit,
    onBackClick: () -> Unit,
    onHomeClick: () -> Unit,
    onLogout: () -> Unit,
) {
    // The stage is kept both as a MutableState object and as a delegated var, so
    // AccountDeletionConfirmButton can reset the same state directly.
    val deletionStageState = remember { mutableStateOf(AccountDeletionDialogStage.NONE) }
    var deletionStage by deletionStageState
    // The typed phrase is shared the same way with AccountDeletionConfirmationContent and
    // AccountDeletionConfirmButton.
    val deletionConfirmationState = remember { mutableStateOf("") }
    var deletionConfirmation by deletionConfirmationState

    // Clear the typed confirmation whenever a deletion error is reported.
    LaunchedEffect(state.accountDeletionError) {
        if (state.accountDeletionError != null) {
            deletionConfirmation = ""
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        WorkTopBar(
            title = stringResource(R.string.account_settings),
            isAdmin = isAdmin,
            navigationIcon = TopBarNavigationIcon.BACK,
            onNavigationClick = onBackClick,
            onTeamSettings = onShowTeamSettings,
            onAccountSettings = onShowAccountSettings,
            onHelp = onShowHelp,
            onLogout = onLogout,
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The avatar's initials come from the surname being edited, so they change as the user
            // types.
            InitialsAvatar(text = state.accountSurname, size = 84.dp)
            // The notification settings block is composed here with no arguments from this screen.
            NotificationSettings()
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.profile_photo_later),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(20.dp))
            // The name, phone and birthday fields show the state.account* values and send every
            // edit back through their callbacks; all of them lock while busy.
            OutlinedTextField(
                value = state.accountSurname,
                onValueChange = onAccountSurnameChange,
                enabled = !state.isBusy,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.required_display_name)) },
                singleLine = true,
                shape = AppInputShape,
            )
            FieldHelp(stringResource(R.string.profile_display_name_help))
            Spacer(Modifier.height(12.dp))
            PhoneField(
                state.accountPhone,
                onPhoneChange,
                !state.isBusy,
            )
            FieldHelp(stringResource(R.string.phone_help))
            Spacer(Modifier.height(12.dp))
            // The invalid-birthday flag is local to this composition and set through
            // BirthdayField's last lambda. It resets if the screen leaves composition.
            var birthdayInvalid by remember { mutableStateOf(false) }
            BirthdayField(
                state.accountBirthday,
                onBirthdayChange,
                !state.isBusy,
            ) { birthdayInvalid = it }
            FieldHelp(stringResource(R.string.birthday_help))
            Spacer(Modifier.height(12.dp))
            // Display only: input is ignored, and a null ownMember shows an empty field.
            OutlinedTextField(
                value = ownMember?.email.orEmpty(),
                onValueChange = {},
                enabled = false,
                readOnly = true,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.email_read_only)) },
                singleLine = true,
                shape = AppInputShape,
            )
            FieldHelp(stringResource(R.string.email_read_only_help))
            if (state.message != null) {
                Text(
                    text = state.message.orEmpty(),
                    modifier = Modifier.padding(top = 10.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(16.dp))
            // Saving needs a non-blank display name (a name of only spaces counts as blank) and no
            // impossible birthday.
            Button(
                onClick = onSaveClick,
                enabled = !state.isBusy && state.accountSurname.isNotBlank() && !birthdayInvalid,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.save_account))
            }
            Spacer(Modifier.height(24.dp))
            // Planning times use their own actions bundle, whose edit, save and reload are bound
            // to view model methods in SupabaseTeamApp.
            PlanningTimesSettings(state.planningTimes, planningTimesActions)
            Spacer(Modifier.height(28.dp))
            // Opening deletion clears any earlier typed phrase and always starts at the first
            // confirmation stage.
            TextButton(
                onClick = {
                    deletionConfirmation = ""
                    deletionStage = AccountDeletionUiPolicy.openFirstConfirmation()
                },
                enabled = !state.isBusy,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.error,
                ),
            ) {
                Text(stringResource(R.string.delete_account))
            }
            Text(
                text = stringResource(R.string.delete_account_irreversible),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(20.dp))
            // The build identification text closes the column, dimmed to 72% alpha of the
            // secondary text colour.
            Text(
                text = buildIdentificationText(),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
        BottomOnlyNavigationBar(
            BottomNavigationAction.HOME,
            onHomeClick,
        )
    }
    // NONE shows nothing, FIRST_CONFIRMATION shows the warning and FINAL_CONFIRMATION asks for the
    // typed phrase. Every transition comes from AccountDeletionUiPolicy except the final confirm,
    // which sets NONE directly.
    when (deletionStage) {
        AccountDeletionDialogStage.NONE -> Unit

        // Dismissing this first dialog leaves the typed phrase as it is; the phrase was already
        // cleared when deletion was opened.
        AccountDeletionDialogStage.FIRST_CONFIRMATION -> AlertDialog(
            onDismissRequest = { deletionStage = AccountDeletionUiPolicy.cancel() },
            title = { Text(stringResource(R.string.delete_account_dialog_title)) },
            text = {
                Text(stringResource(R.string.delete_account_dialog_warning))
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        deletionStage = AccountDeletionUiPolicy.continueToFinalConfirmation()
                    },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) {
                    Text(stringResource(R.string.delete_account_dialog_continue))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { deletionStage = AccountDeletionUiPolicy.cancel() },
                ) {
                    Text(stringResource(R.string.delete_account_dialog_cancel))
                }
            },
        )

        // Confirm is enabled only when not busy and the typed text is the confirmation phrase
        // (AccountDeletionUiPolicy). Confirming closes the dialog before calling
        // onFinalAccountDeletionConfirm and keeps the typed text, which is cleared by cancel, by
        // reopening, or when an error arrives.
        AccountDeletionDialogStage.FINAL_CONFIRMATION -> AlertDialog(
            onDismissRequest = {
                deletionConfirmation = ""
                deletionStage = AccountDeletionUiPolicy.cancel()
            },
            title = { Text(stringResource(R.string.delete_account_final_dialog_title)) },
            text = {
                AccountDeletionConfirmationContent(state, deletionConfirmationState)
            },
            confirmButton = {
                AccountDeletionConfirmButton(
                    onFinalAccountDeletionConfirm,
                    state,
                    deletionStageState,
                    deletionConfirmationState,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        deletionConfirmation = ""
                        deletionStage = AccountDeletionUiPolicy.cancel()
                    },
                ) {
                    Text(stringResource(R.string.cancel))
                }
            },
        )
    }
    // The deletion error dialog is driven by view model state, separate from the stage dialogs,
    // and stays until onAccountDeletionErrorDismiss clears the error. By then, the effect above
    // has already emptied the typed phrase.
    state.accountDeletionError?.let { error ->
        AlertDialog(
            onDismissRequest = onAccountDeletionErrorDismiss,
            confirmButton = {
                TextButton(onClick = onAccountDeletionErrorDismiss) {
                    Text(stringResource(R.string.ok))
                }
            },
            dismissButton = null,
            title = { Text(stringResource(R.string.delete_account_error_title)) },
            text = { Text(error) },
        )
    }
}

// Body of the restart holder AccountSettingsScreenComposable: renders SupabaseAccountSettingsScreen again
// from its captured arguments (by position).
internal fun accountSettingsScreenComposable(
    state: TeamBootstrapUiState,
    planningTimesActions: PlanningTimesActions,
    ownMember: TeamMemberSummary,
    isAdmin: Boolean,
    onAccountSurnameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onBirthdayChange: (Date?) -> Unit,
    onSaveClick: () -> Unit,
    onFinalAccountDeletionConfirm: () -> Unit,
    onAccountDeletionErrorDismiss: () -> Unit,
    onShowTeamSettings: () -> Unit,
    onShowAccountSettings: () -> Unit,
    onShowHelp: () -> Unit,
    onBackClick: () -> Unit,
    onHomeClick: () -> Unit,
    onLogout: () -> Unit,
    changed: Int,
    changed1: Int,
    composer: Composer,
    force: Int?,
) = composeFromHolder(composer, changed or 1) {
    // The arguments go to SupabaseAccountSettingsScreen in declaration order. Only changed reaches
    // composeFromHolder, with its lowest bit set.
    SupabaseAccountSettingsScreen(
        state, planningTimesActions, ownMember, isAdmin, onAccountSurnameChange, onPhoneChange,
        onBirthdayChange, onSaveClick, onFinalAccountDeletionConfirm,
        onAccountDeletionErrorDismiss, onShowTeamSettings, onShowAccountSettings, onShowHelp, onBackClick, onHomeClick,
        onLogout,
    )
}

// Body of the account deletion dialog: the user has to type a confirmation phrase.
@Composable
private fun AccountDeletionConfirmationContent(
    state: TeamBootstrapUiState,
    confirmationInput: MutableState<String>,
) {
    Column {
        Text(stringResource(R.string.delete_account_type_confirmation))
        Spacer(modifier = Modifier.height(12.dp))
        // The field writes straight into the shared state that the confirm button validates, so
        // the button is enabled as soon as the phrase matches. The field is locked while busy.
        OutlinedTextField(
            value = confirmationInput.value,
            onValueChange = { confirmationInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isBusy,
            singleLine = true,
            shape = appInputShape,
        )
    }
}

// Confirm button of the account deletion dialog; enabled only for a valid confirmation phrase.
@Composable
private fun AccountDeletionConfirmButton(
    onDeleteAccount: () -> Unit,
    state: TeamBootstrapUiState,
    dialogStage: MutableState<AccountDeletionDialogStage>,
    confirmationInput: MutableState<String>,
) {
    // The stage is set to NONE before onDeleteAccount runs, so the dialog closes at once even
    // while the deletion is still pending.
    TextButton(
        onClick = {
            dialogStage.value = AccountDeletionDialogStage.NONE
            onDeleteAccount()
        },
        enabled = !state.isBusy && AccountDeletionUiPolicy.isConfirmationValid(confirmationInput.value),
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) {
        Text(stringResource(R.string.delete_account))
    }
}

/**
 * Help text under a form field: full width, indented 12dp at the start, in the small secondary
 * text style.
 */
@Composable
private fun FieldHelp(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 5.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The help screen shows one accordion per supabaseHelpItems entry, with at most one open through
 * expandedIndex; null means all are closed, and tapping the open entry closes it. List indexes
 * serve as keys, which stay stable because the item list is fixed. The top bar's navigation icon
 * calls onBack.
 */
@Composable
private fun SupabaseHelpScreen(
    isAdmin: Boolean,
    onShowTeamSettings: () -> Unit,
    onShowAccountSettings: () -> Unit,
    onShowHelp: () -> Unit,
    onBack: () -> Unit,
    onLogout: () -> Unit,
) {
    var expandedIndex by remember {
        mutableStateOf<Int?>(null)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        WorkTopBar(
            title = stringResource(R.string.help),
            isAdmin = isAdmin,
            navigationIcon = TopBarNavigationIcon.BACK,
            onNavigationClick = onBack,
            onTeamSettings = onShowTeamSettings,
            onAccountSettings = onShowAccountSettings,
            onHelp = onShowHelp,
            onLogout = onLogout,
        )

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 24.dp),
        ) {
            items(supabaseHelpItems.size, key = { it }) { index ->
                val item = supabaseHelpItems[index]
                AccordionSection(
                    title = stringResource(item.title),
                    expanded = expandedIndex == index,
                    onClick = {
                        expandedIndex = if (expandedIndex == index) null else index
                    },
                ) {
                    Text(
                        text = stringResource(item.text),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // A 28dp spacer ends the list, leaving room below the last section.
            item {
                Spacer(modifier = Modifier.height(28.dp))
            }
        }
    }
}

// Повторное нажатие на выбранный пункт справки сворачивает его.
private fun toggleHelpSelection(
    helpIndex: Int,
    selectedHelpIndex: MutableState<Int?>
) {
    selectedHelpIndex.value =
        if (selectedHelpIndex.value == helpIndex) {
            null
        } else {
            helpIndex
        }
}

/**
 * Returns three lines: a version label, a build label and the first seven characters of the
 * embedded commit string. take(7) returns a shorter string unchanged.
 */
fun buildIdentificationText(): String {
    val commitSha = "9e26c0fbb53bccda8468c4185a9b5db5e17ca369"
        .take(7)

    return "Версия: 1.0.0\n" +
            "Build: 55693627\n" +
            "Commit: $commitSha"
}

// Собирает состояние экрана задач из данных активной команды.
private fun TeamBootstrapUiState.toTaskUiState(
    membership: TeamMembershipState.ActiveMembership
): ElmevioTaskUiState {
    // Profiles come from knownProfiles, or from members when knownProfiles is empty, and each
    // becomes a UserProfile tied to the team id. A deletedAt that Instant.parse rejects throws
    // from here, while a bad birthday only becomes null.
    val profiles = membership.knownProfiles
        .ifEmpty {
            membership.members
        }
        .map { member ->
            UserProfile(
                uid = member.id,
                surname = member.surname,
                email = member.email,
                companyId = membership.team.id,
                isActive = member.isActive,
                phone = member.phone,
                birthday = member.birthday
                    .toBirthdayDate(),
                avatarUrl = member.avatarPath,
                deletedAt = member.deletedAt
                    ?.toServerDate(),
            )
        }

    // The selected profile falls back from the selected member to the current user, and is null
    // only if neither id is among the profiles. For example, a null selectedTaskMemberId selects
    // the current user's profile.
    val selectedProfile = profiles
        .firstOrNull { profile ->
            profile.uid ==
                    selectedTaskMemberId
        }
        ?: profiles
            .firstOrNull { profile ->
                profile.uid ==
                        membership.currentUserId
            }

    // memberIds comes from members, not from the profiles list, so it can differ from
    // companyMembers; the linked set keeps member order and drops repeated ids.
    val company = CompanyProfile(
        id = membership.team.id,
        name = membership.team.name,
        createdBy = membership.team.createdBy,
        status = membership.team.status,
        adminIds = membership.adminIds,
        leaderIds = membership.leaderIds,
        memberIds = membership.members
            .mapTo(linkedSetOf()) { member ->
                member.id
            },
        leaderMemberIds = membership.leaderMemberIds,
        timezoneName = membership.team.timezoneName,
        timeTrackingEnabled = membership.team.timeTrackingEnabled,
    )

    // tasks keeps every task, while pendingAcceptanceTasks holds only those with status
    // "pending_acceptance".
    return ElmevioTaskUiState(
        screen = AppScreen.TASKS,
        company = company,
        users = profiles,
        joinRequests = membership.pendingJoinRequests
            .map { request ->
                JoinRequest(
                    userId = request.requestId,
                    companyId = membership.team.id,
                    createdAt = request.createdAt
                        .toServerDate(),
                    status = "pending",
                    surname =
                    request.displayName,
                )
            },
        selectedUser = selectedProfile,
        tasks = tasks,
        pendingAcceptanceTasks = tasks
            .filter { task ->
                task.status ==
                        "pending_acceptance"
            },
        taskTab = taskTab,
        newTaskText =
        newTaskText,
        newTaskPriority =
        newTaskPriority,
        newTaskIsPrivate =
        newTaskIsPrivate,
        expandedTaskId =
        expandedTaskId,
        isTaskProfileExpanded =
        isTaskProfileExpanded,
        navigationLevel = 1,
        bottomNavigationAction =
        BottomNavigationAction.HOME,
        currentUserId = membership.currentUserId,
        isCurrentUserAdmin =
        membership.currentUserId in membership.adminIds,
        isBusy = isBusy,
        noticeMessage = message,
    )
}

// Разбирает дату рождения в формате ISO; при ошибке возвращает null.
private fun String?.toBirthdayDate(): Date? {
    // Null input returns null without parsing, and any text that LocalDate.parse rejects is caught
    // by runCatching and also returns null.
    return this
        ?.let { value ->
            runCatching {
                // The parsed date becomes midnight in the device's default zone, not the team's,
                // before it is converted to a Date.
                LocalDate.parse(value)
                    .atStartOfDay(
                        ZoneId.systemDefault(),
                    )
                    .toInstant()
                    .let { instant ->
                        Date.from(instant)
                    }
            }.getOrNull()
        }
}

// Разбирает серверную метку времени в формате ISO-8601.
private fun String.toServerDate(): Date {
    // Nothing is caught here: a timestamp that Instant.parse rejects throws DateTimeParseException
    // to the caller, unlike toBirthdayDate.
    return Date.from(
        Instant.parse(this),
    )
}

/**
 * The signed-in team app: collects the view model's state, keeps it fresh while in the foreground,
 * shows the membership states and, for an active membership, the active team shell with every
 * callback bound to its view model method.
 */
@Composable
fun SupabaseTeamApp(
    viewModel: TeamBootstrapViewModel,
    onLogout: () -> Unit,
    onAccountDeleted: () -> Unit = {},
) {
    // State is collected with lifecycle awareness, so updates pause while the screen is below
    // STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // onForeground runs on every resume. TeamBackgroundEffect receives the effect scope, and its
    // result serves as the pause-or-dispose handler that LifecycleResumeEffect requires, so it
    // runs on pause and also when viewModel changes.
    LifecycleResumeEffect(viewModel) {
        viewModel.onForeground()
        TeamBackgroundEffect(this, viewModel)
    }
    LaunchedEffect(viewModel) {
        // Collection lasts as long as this composition keeps the same viewModel. Each
        // account-deleted event goes to an AccountDeletedCollector wrapping onAccountDeleted.
        viewModel.accountDeletedEvents.collect(AccountDeletedCollector(onAccountDeleted))
    }
    // A task link captured at the start (SupabaseAuthApp) is searched once the team is loaded.
    val linkModel: TaskLinkViewModel = viewModel()
    val pendingLink by linkModel.pending.collectAsStateWithLifecycle()
    // A pending link is searched only with an active membership and while nothing is busy.
    // Otherwise the effect exits, and it runs again when either key changes.
    val searchable = state.membership is TeamMembershipState.ActiveMembership && !state.isBusy
    LaunchedEffect(pendingLink, searchable) {
        val number = pendingLink?.takeIf { searchable } ?: return@LaunchedEffect
        // searchTask receives the number as text, and consume is then called with that same
        // number.
        viewModel.searchTask(number.toString())
        linkModel.consume(number)
    }
    // An active membership gets the full shell; every other state goes to
    // SupabaseTeamMembershipScreen. onFeedback is empty here because SupabaseActiveTeamApp
    // replaces it with its snackbar. onCreationAcceptorChanged drops null, onTaskUserSelected maps
    // null to the current user, and writeError is always null.
    when (val membership = state.membership) {
        is TeamMembershipState.ActiveMembership -> SupabaseActiveTeamApp(
            state = state,
            taskModelActions = TaskModelUiActions(
                zone = membership.team.timezoneName,
                mode = creationMode(state),
                dueLocal = state.newTaskDueLocal,
                planChoice = state.newTaskPlanChoice,
                authorizerId = state.newTaskAuthorizerId,
                onModeChanged = viewModel::selectNewTaskMode,
                onPlanChoiceChanged = viewModel::selectNewTaskPlan,
                onAuthorizerChanged = viewModel::selectNewTaskAuthorizer,
                onCommand = viewModel::commandTask,
                onSearch = viewModel::searchTask,
                onShowTeam = viewModel::showTeam,
                onTeamSettings = viewModel::saveTeamTaskSettings,
                onReport = viewModel::loadTaskReport,
                onFeedback = {},
                onSubmitTime = viewModel::submitTaskTime,
                onCancelTime = viewModel::cancelTaskCompletion,
                onRetryTaskWrite = viewModel::retryTaskWrite,
                onEditDraft = viewModel::saveTaskDraft,
                savedDraftCommandId = state.savedTaskDraftCommandId,
                savedDraftTaskId = state.savedTaskDraftTaskId,
                onSaveDue = viewModel::saveTaskDue,
                savedDueCommandId = state.savedTaskDueCommandId,
                savedDueTaskId = state.savedTaskDueTaskId,
                onSaveText = viewModel::saveTaskText,
                textWriteResult = state.taskTextWriteResult,
                onSendMessage = viewModel::sendTaskMessage,
                sentMessageCommandId = state.sentTaskMessageCommandId,
                sentMessageTaskId = state.sentTaskMessageTaskId,
                writeError = null,
                hasPendingWrite = state.hasPendingTaskWrite,
                creationAssigneeId = state.newTaskAssigneeId,
                creationAcceptorId = state.newTaskAcceptorId,
                creationAuthorizerIds = state.newTaskAuthorizerIds,
                creationObserverIds = state.newTaskObserverIds,
                creationAuthorId = membership.currentUserId,
                onCreationAssigneeChanged = viewModel::selectNewTaskAssignee,
                onCreationAcceptorChanged = { userId -> userId?.let(viewModel::selectNewTaskAcceptor) },
                onCreationAuthorizersChanged = viewModel::selectNewTaskAuthorizers,
                onCreationObserversChanged = viewModel::selectNewTaskObservers,
                onSaveField = viewModel::saveTaskField,
                fieldResult = state.taskFieldResult,
                onArchiveCompleted = viewModel::archiveCompletedTasks,
                planningTimes = state.planningTimes.saved,
                onWorkspaceRefresh = viewModel::refresh,
            ),
            membership = membership,
            onShowTeamSettings = viewModel::showTeamSettings,
            onShowAccountSettings = viewModel::showAccountSettings,
            onShowHelp = viewModel::showHelp,
            onBack = viewModel::navigateBack,
            onHome = viewModel::navigateHome,
            onToggleSettingsSection = viewModel::toggleSettingsSection,
            onToggleRoleMember = viewModel::toggleRoleMember,
            onAdminChanged = viewModel::updateMemberAdmin,
            onLeaderChanged = viewModel::updateMemberLeader,
            onLeaderMemberChanged = viewModel::updateLeaderMember,
            onTeamNameChanged = viewModel::updateTeamName,
            onSaveTeamName = viewModel::saveTeamName,
            onAccountSurnameChanged = viewModel::updateAccountSurname,
            onAccountPhoneChanged = viewModel::updateAccountPhone,
            onAccountBirthdayChanged = viewModel::updateAccountBirthday,
            onSaveAccountProfile = viewModel::saveAccountProfile,
            planningTimesActions = PlanningTimesActions(
                edit = viewModel::editPlanningTimes,
                save = viewModel::savePlanningTimes,
                reload = viewModel::loadPlanningTimes,
            ),
            onDeleteAccount = viewModel::deleteAccount,
            onDismissAccountDeletionError = viewModel::dismissAccountDeletionError,
            onCreateInvitation = viewModel::createInvitation,
            onRevokeInvitation = viewModel::revokeInvitation,
            onRotateInvitation = viewModel::rotateInvitation,
            onInvitationShareConsumed = viewModel::consumeInvitationShare,
            onApproveJoinRequest = viewModel::approveJoinRequest,
            onRejectJoinRequest = viewModel::rejectJoinRequest,
            onMemberTasks = viewModel::showMemberTasks,
            onTaskTextChanged = viewModel::updateNewTaskText,
            onCreateTask = viewModel::createTask,
            onTaskTabChanged = viewModel::selectTaskTab,
            onTaskClicked = viewModel::toggleTaskExpanded,
            onTaskAdvance = viewModel::advanceTask,
            onTaskReturn = viewModel::returnTask,
            onApproverChanged = viewModel::changeTaskApprover,
            onUpdateTaskContent = viewModel::updateTaskContent,
            onTaskPriorityChanged = viewModel::selectNewTaskPriority,
            onTaskPrivacyChanged = viewModel::selectNewTaskPrivacy,
            taskPermissions = viewModel::taskPermissions,
            onTaskProfileToggle = viewModel::toggleTaskProfile,
            onTaskUserSelected = { memberId -> viewModel.switchTaskMember(memberId ?: membership.currentUserId) },
            onTaskFeedbackConsumed = viewModel::consumeTaskFeedback,
            onTaskRevealConsumed = viewModel::consumeTaskReveal,
            onLogout = onLogout,
        )
        else -> SupabaseTeamMembershipScreen(state, membership, viewModel, onLogout)
    }
}

// The states before an active membership: loading, no team (create one or join by a link), a
// pending or rejected join request, and the failures with their retry.
@Composable
private fun SupabaseTeamMembershipScreen(
    state: TeamBootstrapUiState,
    membership: TeamMembershipState,
    viewModel: TeamBootstrapViewModel,
    onLogout: () -> Unit,
) {
    // The pre-membership content sits in one scrollable, centred column with 12dp between items
    // and safe-drawing insets applied.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (membership) {
            TeamMembershipState.Loading -> CircularProgressIndicator()
            TeamMembershipState.SessionRequired -> Text("Сессия завершена. Войдите снова.")
            TeamMembershipState.ProfileIncomplete -> Text("Профиль не заполнен. Войдите снова, чтобы заполнить профиль.")
            TeamMembershipState.NoAccessibleMembership -> when {
                // When both flags are set, the create form wins over the join boundary; with
                // neither set, the two choice buttons show.
                state.createFormVisible -> {
                    Text("Новая команда", style = MaterialTheme.typography.titleLarge)
                    // This field edits the same state.teamName through the same updateTeamName as
                    // the rename field in team settings.
                    OutlinedTextField(
                        value = state.teamName,
                        onValueChange = viewModel::updateTeamName,
                        enabled = !state.isBusy,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Название команды") },
                        singleLine = true,
                        shape = appInputShape,
                    )
                    Button(onClick = viewModel::createTeam, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.create))
                    }
                    TextButton(onClick = viewModel::hideCreateTeamForm, enabled = !state.isBusy) {
                        Text(stringResource(R.string.cancel))
                    }
                }
                state.joinBoundaryVisible -> {
                    Text("Вступление в команду", style = MaterialTheme.typography.titleLarge)
                    Text("Откройте ссылку-приглашение, которую прислал администратор команды. После заявки администратор должен её одобрить.")
                    // The same InvitationViewModel as SupabaseAuthApp's, which shows where the link leads.
                    val invitation = viewModel<InvitationViewModel>()
                    val clipboard = LocalContext.current.getSystemService(android.content.ClipboardManager::class.java)
                    // Only the first clip item's text is read. A missing clipboard, clip or text
                    // hands an empty string to captureInvitationUrl.
                    TextButton(
                        onClick = { invitation.captureInvitationUrl(clipboard?.primaryClip?.getItemAt(0)?.text?.toString().orEmpty()) },
                        content = SupabaseAuthAppSlots.pasteInvitationLinkButton,
                    )
                    TextButton(onClick = viewModel::hideJoinBoundary) { Text(stringResource(R.string.cancel)) }
                }
                else -> {
                    Text("Вы пока не состоите в команде.", style = MaterialTheme.typography.titleMedium)
                    Button(onClick = viewModel::showCreateTeamForm, modifier = Modifier.fillMaxWidth()) {
                        Text("Создать команду")
                    }
                    OutlinedButton(onClick = viewModel::showJoinBoundary, modifier = Modifier.fillMaxWidth()) {
                        Text("Присоединиться по ссылке")
                    }
                }
            }
            is TeamMembershipState.PendingApproval -> {
                // While the join request is pending, only Refresh is offered, and it is disabled
                // while busy.
                Text("Заявка в команду «${membership.teamName}» ожидает одобрения администратора.")
                OutlinedButton(onClick = viewModel::refresh, enabled = !state.isBusy) { Text("Обновить") }
            }
            is TeamMembershipState.Rejected -> {
                Text("Заявка в команду «${membership.teamName}» отклонена.")
                // A rejected request is acknowledged through acknowledgeRejectedRequest, with no
                // busy check.
                Button(onClick = viewModel::acknowledgeRejectedRequest) { Text(stringResource(R.string.ok)) }
            }
            is TeamMembershipState.AccessUnavailable -> {
                Text(membership.message)
                OutlinedButton(onClick = viewModel::refresh, enabled = !state.isBusy) { Text("Обновить") }
            }
            is TeamMembershipState.LoadFailed -> {
                // A load failure shows its message in the error colour with a Retry button;
                // AccessUnavailable above uses the same refresh call in plain text.
                Text(membership.message, color = MaterialTheme.colorScheme.error)
                Button(onClick = viewModel::refresh, enabled = !state.isBusy) { Text("Повторить") }
            }
            is TeamMembershipState.ActiveMembership -> Unit
        }
        // The status message shows below every membership state.
        state.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // Logout is offered in every state except Loading.
        if (membership != TeamMembershipState.Loading) {
            TextButton(onClick = onLogout) { Text(stringResource(R.string.logout_confirm)) }
        }
    }
}
