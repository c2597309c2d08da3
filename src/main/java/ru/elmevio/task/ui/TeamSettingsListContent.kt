/*
 * Builds a reusable block of lazy-list content for team settings. The block takes the scope as its
 * only argument, so it can be passed where a LazyListScope.() -> Unit is expected. Each invoke
 * runs teamSettingsListContent against the scope it is given. The three MutableState fields are
 * held by reference, not copied, so the list content reads and writes the same state objects as
 * the code that built this block.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import ru.elmevio.task.team.SupabaseTeamSettingsSection
import ru.elmevio.task.team.TeamBootstrapUiState
import ru.elmevio.task.team.TeamMemberSummary
import ru.elmevio.task.team.TeamMembershipState

// Holds the captured arguments and hands them, with the list scope, to teamSettingsListContent.
class TeamSettingsListContent(
	private val state: TeamBootstrapUiState,
	private val onTeamSettingsSectionToggle: (SupabaseTeamSettingsSection) -> Unit,
	private val onTeamNameChange: (String) -> Unit,
	private val onUpdateTeamName: () -> Unit,
	private val companyTimezone: MutableState<String>,
	private val roundActualTaskTime: MutableState<Boolean>,
	private val membership: TeamMembershipState.ActiveMembership,
	private val actions: TaskModelUiActions,
	private val timezoneConfirmation: MutableState<Boolean>,
	private val onRegenerateInvitation: () -> Unit,
	private val onRevokeInvitation: () -> Unit,
	private val selectableMembers: List<TeamMemberSummary>,
	private val onExpandedRoleMemberIdChange: (String?) -> Unit,
	private val onAdminRoleChange: (TeamMemberSummary, Boolean) -> Unit,
	private val onLeaderModuleAccessChange: (TeamMemberSummary, Boolean) -> Unit,
	private val onLeaderManagedMemberChange: (TeamMemberSummary, TeamMemberSummary, Boolean) -> Unit
) : Function1<LazyListScope, Unit> {
	/**
	 * Several MutableState<Boolean> and () -> Unit arguments share a type, so only their position
	 * keeps them apart.
	 */
	override fun invoke(lazyListScope: LazyListScope) {
		// The scope goes last, after all sixteen captured values in declaration order. Every field
		// is a val, so repeated invocations with different scopes get the same inputs. A change
		// made through companyTimezone, roundActualTaskTime or timezoneConfirmation in one pass is
		// therefore seen by the next.
		teamSettingsListContent(state, onTeamSettingsSectionToggle, onTeamNameChange, onUpdateTeamName, companyTimezone,
			roundActualTaskTime, membership, actions, timezoneConfirmation, onRegenerateInvitation, onRevokeInvitation,
			selectableMembers, onExpandedRoleMemberIdChange, onAdminRoleChange, onLeaderModuleAccessChange,
			onLeaderManagedMemberChange, lazyListScope)
	}
}
