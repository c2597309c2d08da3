package ru.elmevio.task.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.elmevio.task.R
import ru.elmevio.task.team.SupabaseTeamSettingsSection
import ru.elmevio.task.team.TeamBootstrapUiState
import ru.elmevio.task.team.TeamMemberSummary
import ru.elmevio.task.team.TeamMembershipState
import ru.elmevio.task.team.TeamRoleManagementPolicy

// Items of the team settings list: status message, general settings, invitation and member roles.
private fun LazyListScope.settingsScreenLazyContent(
    state: TeamBootstrapUiState,
    onTeamSettingsSectionToggle: (SupabaseTeamSettingsSection) -> Unit,
    onTeamNameChange: (String) -> Unit,
    onUpdateTeamName: () -> Unit,
    companyTimezone: MutableState<String>,
    roundActualTaskTime: MutableState<Boolean>,
    membership: TeamMembershipState.ActiveMembership,
    model: TaskModelUiActions,
    context: MutableState<Context?>,
    onRegenerateInvitation: () -> Unit,
    onRevokeInvitation: () -> Unit,
    activeEmployeesSafe: List<TeamMemberSummary>,
    onExpandedRoleMemberIdChange: (String?) -> Unit,
    onAdminRoleChange: (TeamMemberSummary, Boolean) -> Unit,
    onLeaderModuleAccessChange: (TeamMemberSummary, Boolean) -> Unit,
    onLeaderManagedMemberChange: (TeamMemberSummary, TeamMemberSummary, Boolean) -> Unit
) {
            item {
                state.message?.let {
                    Text(it, Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.primary)
                }
            }
            item {
                AccordionSection(
                    title = stringResource(R.string.general_company_settings),
                    expanded = state.expandedSettingsSection == SupabaseTeamSettingsSection.GENERAL,
                    onToggle = { onTeamSettingsSectionToggle(SupabaseTeamSettingsSection.GENERAL) }
                ) {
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
                    Button(
                        onClick = onUpdateTeamName,
                        enabled = !state.isBusy && state.teamName.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
                    ) { Text(stringResource(R.string.save_team_name)) }
                    Spacer(Modifier.height(16.dp))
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
                    // This toggle only changes local state. The flag is stored only by the Save
                    // button below, which stays disabled while the timezone is blank.
                    RoleToggle("Учёт фактического времени", roundActualTaskTime.value, !state.isBusy) {
                        roundActualTaskTime.value = it
                    }
                    TextButton(
                        onClick = {
                            context.value?.let {
                                // When context.value is null the Save tap does nothing and shows
                                // nothing. Timezone and the rounding flag are always sent together
                                // for membership.teamId.
                                model.setCompanyTimezone(
                                    membership.teamId,
                                    companyTimezone.value,
                                    roundActualTaskTime.value,
                                    it
                                )
                            }
                        },
                        enabled = !state.isBusy && companyTimezone.value.isNotBlank()
                    ) { Text(stringResource(R.string.save)) }
                }
            }
            item {
                AccordionSection(
                    title = stringResource(R.string.organization_invitation),
                    expanded = state.expandedSettingsSection == SupabaseTeamSettingsSection.INVITATIONS,
                    onToggle = { onTeamSettingsSectionToggle(SupabaseTeamSettingsSection.INVITATIONS) }
                ) {
                    // Read here during composition because composition locals cannot be read
                    // inside the onClick lambdas below. The copy and share handlers capture this
                    // value.
                    val localContext = LocalContext.current
                    // With no invitation, only a Create button is shown. It calls the same
                    // onRegenerateInvitation handler as Regenerate.
                    state.invitation?.let { invitation ->
                        val url = invitation.inviteUrl ?: "https://invite.example/team/join?invite=${invitation.token}"
                        Text(stringResource(R.string.team_id_invitation_label))
                        Text(invitation.teamId, style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(8.dp))
                        Text(stringResource(R.string.invite_expires_at, formatRuByTeam(invitation.expiresAt)))
                        // The replaced and expired notices are independent, so both can appear at
                        // once.
                        if (invitation.isReplaced) Text(stringResource(R.string.invitation_replaced), color = MaterialTheme.colorScheme.error)
                        if (invitation.isExpired) Text(stringResource(R.string.invitation_expired_status), color = MaterialTheme.colorScheme.error)
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            TextButton(onClick = {
                                localContext.getSystemService(android.content.Context.CLIPBOARD_SERVICE)?.let {
                                    (it as android.content.ClipboardManager).setPrimaryClip(android.content.ClipData.newPlainText("invitation", url))
                                }
                            }) { Text(stringResource(R.string.copy)) }
                            TextButton(onClick = {
                                localContext.let { val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(android.content.Intent.EXTRA_TEXT, url) }; it.startActivity(android.content.Intent.createChooser(intent, null)) }
                            }) { Text(stringResource(R.string.share)) }
                            TextButton(onClick = onRegenerateInvitation) { Text(stringResource(R.string.regenerate)) }
                        }
                        TextButton(onClick = onRevokeInvitation) { Text(stringResource(R.string.delete)) }
                    } ?: Button(onClick = onRegenerateInvitation, enabled = !state.isBusy) { Text(stringResource(R.string.create)) }
                }
            }
            item {
                AccordionSection(
                    title = stringResource(R.string.employee_management),
                    expanded = state.expandedSettingsSection == SupabaseTeamSettingsSection.MEMBERS,
                    onToggle = { onTeamSettingsSectionToggle(SupabaseTeamSettingsSection.MEMBERS) }
                ) {
                    activeEmployeesSafe.forEach { member ->
                        val isAdmin = member.id in membership.adminIds
                        val isLeader = member.id in membership.leaderIds
                        // This is true when this member is the team's last active admin. It locks
                        // their admin toggle so the team cannot be left without an admin from this
                        // screen.
                        val lastAdmin = TeamRoleManagementPolicy.isLastActiveAdmin(membership, member.id)

                        Text(
                            member.surname,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.fillMaxWidth()
                                .clickable(enabled = !state.isBusy) {
                                    onExpandedRoleMemberIdChange(member.id)
                                }
                                .padding(vertical = 16.dp)
                        )

                        // Only one member's role controls are open at a time, because the state
                        // holds a single expandedRoleMemberId.
                        if (state.expandedRoleMemberId == member.id) {
                            // Admin can be changed only for active members who are not the last
                            // active admin, and never while busy.
                            RoleToggle(stringResource(R.string.administrator), isAdmin, !state.isBusy && member.isActive() && !lastAdmin, { onAdminRoleChange(member, it) })
                            if (lastAdmin) ConstraintText(stringResource(R.string.last_admin_required))
                            RoleToggle(stringResource(R.string.leader), isLeader, !state.isBusy && member.isActive(), { onLeaderModuleAccessChange(member, it) })
                            // The managed-member list exists only while the member is a leader.
                            // Clearing the leader toggle hides it, and the stored selections are
                            // left to the handler.
                            if (isLeader) {
                                Text(stringResource(R.string.leader_team_members), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
                                // A leader with no leaderMemberIds entry gets an empty set, so
                                // every checkbox starts unchecked.
                                val selected = membership.leaderMemberIds[member.id].orEmpty()
                                // The candidates come from TeamRoleManagementPolicy, not from
                                // activeEmployeesSafe, so this list can differ from the members
                                // shown above.
                                val available = TeamRoleManagementPolicy.availableLeaderMembers(membership, member.id)
                                if (available.isEmpty()) ConstraintText(stringResource(R.string.no_available_team_members))
                                available.forEach { managed ->
                                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                        // Each change passes the leader, the managed member and
                                        // the new checked value. The checkbox shows membership
                                        // state only after the handler updates it.
                                        Checkbox(checked = managed.id in selected, onCheckedChange = { checked -> onLeaderManagedMemberChange(member, managed, checked) }, enabled = !state.isBusy)
                                        Text(managed.surname, style = MaterialTheme.typography.bodyMedium)
                                    }
                                }
                            }
                            // An inactive member still shows the toggles disabled, with this
                            // notice under them.
                            if (!member.isActive()) ConstraintText(stringResource(R.string.access_suspended))
                        }
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    }
                }
            }
}
