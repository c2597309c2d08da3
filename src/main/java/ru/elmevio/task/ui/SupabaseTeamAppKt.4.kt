@file:JvmName("SupabaseTeamAppKt")

package ru.elmevio.task.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.elmevio.task.R

// Team settings screen: company, members and invitation sections, the invitation share
// effect and the timezone change confirmation.
@androidx.compose.runtime.Composable
private fun SupabaseTeamSettingsScreen(
    state: ru.elmevio.task.team.TeamBootstrapUiState,
    actions: TaskModelUiActions,
    membership: ru.elmevio.task.team.TeamMembershipState.ActiveMembership,
    onSectionSelected: (ru.elmevio.task.team.SupabaseTeamSettingsSection) -> Unit,
    onMemberRemove: (String) -> Unit,
    onMemberRoleChanged: (String, Boolean) -> Unit,
    onMemberTimeTrackingChanged: (String, Boolean) -> Unit,
    onMemberAccessChanged: (String, String, Boolean) -> Unit,
    onInvitationCodeChanged: (String) -> Unit,
    onInvitationCreate: () -> Unit,
    onInvitationRevoke: () -> Unit,
    onInvitationCopy: (String) -> Unit,
    onInvitationShare: () -> Unit,
    onInvitationShareConsumed: () -> Unit,
    onRefreshInvitations: () -> Unit,
    onRemoveMembers: () -> Unit,
    onLeaveTeam: () -> Unit,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onDeleteTeam: () -> Unit
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // This is a local draft of the team timezone. It is reset whenever the team's stored value
    // changes, and edits reach the team only through the confirmation dialog.
    val timezoneName = androidx.compose.runtime.remember(membership.team.timezoneName) {
        androidx.compose.runtime.mutableStateOf(membership.team.timezoneName)
    }
    // This draft follows the same rule as the timezone. The time tracking toggle is not applied on
    // its own, because it is sent only together with the timezone on confirm.
    val timeTrackingEnabled = androidx.compose.runtime.remember(membership.team.timeTrackingEnabled) {
        androidx.compose.runtime.mutableStateOf(membership.team.timeTrackingEnabled)
    }
    val confirmOpen = androidx.compose.runtime.remember {
        androidx.compose.runtime.mutableStateOf(false)
    }
    // Deleted profiles are hidden. Sorting descending on the boolean puts the current user first,
    // since true sorts above false. The rest follow by surname, ignoring case: for surnames
    // "ivanov" and "Abramov", Abramov comes first.
    val selectableMembers = membership.knownProfiles
        .filter { profile -> profile.deletedAt == null }
        .sortedWith(
            compareByDescending<ru.elmevio.task.team.TeamMemberSummary> {
                profile -> profile.id == membership.currentUserId
            }.thenBy(String.CASE_INSENSITIVE_ORDER) { profile -> profile.surname }
        )
    // The effect reruns only when the share text changes, so recomposition with the same non-null
    // text never reopens the chooser. A null value means nothing to share, and the effect stops
    // there.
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
        // This runs after the chooser has been started, so the pending share text can be cleared.
        // A later share of identical text then changes the key again and fires the effect.
        onInvitationShareConsumed()
    }
    androidx.compose.foundation.layout.Column(
        modifier = androidx.compose.ui.Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        WorkTopBar(
            title = androidx.compose.ui.res.stringResource(R.string.company_settings),
            showBackButton = true,
            navigationIcon = TopBarNavigationIcon.BACK,
            onBackClick = onBack,
            onRefreshInvitationsClick = onRefreshInvitations,
            onRemoveMembersClick = onRemoveMembers,
            onLeaveTeamClick = onLeaveTeam,
            onDeleteTeamClick = onDeleteTeam
        )
        // weight(1f) lets the list take only the space left over, which keeps the bottom
        // navigation bar on screen.
        androidx.compose.foundation.lazy.LazyColumn(
            modifier = androidx.compose.ui.Modifier
                .weight(1f)
                .padding(horizontal = 24.dp)
        ) {
            item {
                ru.elmevio.task.team.SupabaseTeamSettingsSectionTabs(
                    selectedSection = state.selectedSection,
                    onSectionSelected = onSectionSelected
                )
            }
            when (state.selectedSection) {
                ru.elmevio.task.team.SupabaseTeamSettingsSection.COMPANY -> {
                    item {
                        ru.elmevio.task.team.SupabaseTeamCompanySettings(
                            team = membership.team,
                            timezoneName = timezoneName.value,
                            onTimezoneNameChanged = {
                                timezoneName.value = it
                            },
                            timeTrackingEnabled = timeTrackingEnabled.value,
                            onTimeTrackingChanged = {
                                timeTrackingEnabled.value = it
                            },
                            isSaving = state.isTeamSettingsSaving,
                            onApplyTimeZone = { confirmOpen.value = true }
                        )
                    }
                }

                ru.elmevio.task.team.SupabaseTeamSettingsSection.MEMBERS -> {
                    item {
                        Text(
                            text = androidx.compose.ui.res.stringResource(R.string.members),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    // Rows are keyed by member id, so per-row state follows the member across
                    // reordering. Ids must be unique, because LazyColumn rejects duplicate keys.
                    items(selectableMembers, key = { member -> member.id }) { member ->
                        SupabaseMemberRow(
                            member = member,
                            isOwner = member.id == membership.team.ownerId,
                            isSelf = member.id == membership.currentUserId,
                            canManage = membership.canManageTeam,
                            accessAssignments = membership.appUserModules.filter { assignment ->
                                assignment.userId == member.id
                            },
                            hasUnavailableAccess = membership.accessAssignments.any { assignment ->
                                assignment.userId == member.id && !assignment.isAvailable
                            },
                            onManagerChanged = { manager ->
                                onMemberRoleChanged(member.id, manager)
                            },
                            onTimeTrackingChanged = { enabled ->
                                onMemberTimeTrackingChanged(member.id, enabled)
                            },
                            onAccessChanged = { moduleCode, enabled ->
                                onMemberAccessChanged(member.id, moduleCode, enabled)
                            },
                            onRemove = { onMemberRemove(member.id) }
                        )
                    }
                }

                ru.elmevio.task.team.SupabaseTeamSettingsSection.INVITATIONS -> {
                    item {
                        ru.elmevio.task.team.SupabaseTeamInvitationSettings(
                            state = state,
                            onInvitationCodeChanged = onInvitationCodeChanged,
                            onCreateInvitation = onInvitationCreate,
                            onRevokeInvitation = onInvitationRevoke,
                            onShareInvitation = onInvitationShare
                        )
                    }
                }
            }
        }
        BottomOnlyNavigationBar(
            selectedAction = ru.elmevio.task.viewmodel.BottomNavigationAction.HOME,
            onActionClick = { onHome() }
        )
    }
    // Applying a timezone only opens this dialog. The change is sent to the team only on confirm.
    if (confirmOpen.value) {
        ru.elmevio.task.ui.TaskConfirmation(
            title = "Изменить часовую зону команды",
            message = "Будущие сроки и КД сохранят местные дату и часы, но абсолютное время пересчитается. Исторические события останутся без изменений.",
            onDismiss = { confirmOpen.value = false },
            onConfirm = {
                confirmOpen.value = false
                actions.updateTeamSettings(timezoneName.value, timeTrackingEnabled.value)
            }
        )
    }
}
