package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import ru.elmevio.task.team.SupabaseTeamSettingsSection
import ru.elmevio.task.team.TeamBootstrapUiState
import ru.elmevio.task.team.TeamMembershipState

// Holds the captured arguments and hands them, with the composer, to teamSettingsScreenComposable.
class TeamSettingsScreenComposable(
	private val state: TeamBootstrapUiState,
	private val actions: TaskModelUiActions,
	private val membership: TeamMembershipState.ActiveMembership,
	private val onToggleSettingsSection: (SupabaseTeamSettingsSection) -> Unit,
	private val onToggleRoleMember: (String) -> Unit,
	private val onAdminChanged: (String, Boolean) -> Unit,
	private val onLeaderChanged: (String, Boolean) -> Unit,
	private val onLeaderMemberChanged: (String, String, Boolean) -> Unit,
	private val onTeamNameChanged: (String) -> Unit,
	private val onSaveTeamName: () -> Unit,
	private val onCreateInvitation: () -> Unit,
	private val onRevokeInvitation: (String) -> Unit,
	private val onRotateInvitation: () -> Unit,
	private val onInvitationShareConsumed: () -> Unit,
	private val onShowTeamSettings: () -> Unit,
	private val onShowAccountSettings: () -> Unit,
	private val onShowHelp: () -> Unit,
	private val onBack: () -> Unit,
	private val onHome: () -> Unit,
	private val onLogout: () -> Unit,
	private val changed: Int,
	private val changed1: Int
) : Function2<Composer, Int?, Unit> {
	/**
	 * onSaveTeamName, onCreateInvitation and onRotateInvitation to onLogout are all () -> Unit, and
	 * onToggleRoleMember and onRevokeInvitation are (String) -> Unit; reordering among them compiles
	 * but swaps behaviour.
	 */
	override fun invoke(composer: Composer, force: Int?) {
		// changed and changed1 pass through unchanged, ahead of the composer and force.
		teamSettingsScreenComposable(state, actions, membership, 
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
			onLogout, changed, changed1, composer, force)
	}
}
