package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import java.util.Date
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskPriority
import ru.elmevio.task.team.SupabaseTeamSettingsSection
import ru.elmevio.task.team.TeamBootstrapUiState
import ru.elmevio.task.team.TeamMembershipState
import ru.elmevio.task.viewmodel.TaskPermissions
import ru.elmevio.task.viewmodel.TaskTab

// Holds the captured arguments and hands them, with the composer, to activeMembershipComposable.
class ActiveMembershipComposable(
	private val state: TeamBootstrapUiState,
	private val taskModelActions: TaskModelUiActions,
	private val membership: TeamMembershipState.ActiveMembership,
	private val onShowTeamSettings: () -> Unit,
	private val onShowAccountSettings: () -> Unit,
	private val onShowHelp: () -> Unit,
	private val onBack: () -> Unit,
	private val onHome: () -> Unit,
	private val onToggleSettingsSection: (SupabaseTeamSettingsSection) -> Unit,
	private val onToggleRoleMember: (String) -> Unit,
	private val onAdminChanged: (String, Boolean) -> Unit,
	private val onLeaderChanged: (String, Boolean) -> Unit,
	private val onLeaderMemberChanged: (String, String, Boolean) -> Unit,
	private val onTeamNameChanged: (String) -> Unit,
	private val onSaveTeamName: () -> Unit,
	private val onAccountSurnameChanged: (String) -> Unit,
	private val onAccountPhoneChanged: (String) -> Unit,
	private val onAccountBirthdayChanged: (Date?) -> Unit,
	private val onSaveAccountProfile: () -> Unit,
	private val planningTimesActions: PlanningTimesActions,
	private val onDeleteAccount: () -> Unit,
	private val onDismissAccountDeletionError: () -> Unit,
	private val onCreateInvitation: () -> Unit,
	private val onRevokeInvitation: (String) -> Unit,
	private val onRotateInvitation: () -> Unit,
	private val onInvitationShareConsumed: () -> Unit,
	private val onApproveJoinRequest: (String) -> Unit,
	private val onRejectJoinRequest: (String) -> Unit,
	private val onMemberTasks: (String) -> Unit,
	private val onTaskTextChanged: (String) -> Unit,
	private val onCreateTask: () -> Unit,
	private val onTaskTabChanged: (TaskTab) -> Unit,
	private val onTaskClicked: (String) -> Unit,
	private val onTaskAdvance: (String) -> Unit,
	private val onTaskReturn: (String) -> Unit,
	private val onApproverChanged: (String, String) -> Unit,
	private val onUpdateTaskContent: (String, String, String) -> Unit,
	private val onTaskPriorityChanged: (TaskPriority) -> Unit,
	private val onTaskPrivacyChanged: (Boolean) -> Unit,
	private val taskPermissions: (Task) -> TaskPermissions,
	private val onTaskProfileToggle: () -> Unit,
	private val onTaskUserSelected: (String?) -> Unit,
	private val onTaskFeedbackConsumed: (Long) -> Unit,
	private val onTaskRevealConsumed: (String) -> Unit,
	private val onLogout: () -> Unit,
	private val changed: Int,
	private val changed1: Int,
	private val changed2: Int,
	private val changed3: Int,
	private val changed4: Int
) : Function2<Composer, Int?, Unit> {
	// Arguments are forwarded by position in declaration order. Many share a type, such as the
	// () -> Unit and (String) -> Unit ones, so reordering or inserting a constructor
	// parameter without matching the call still compiles but wires callbacks to the wrong slots.
	override fun invoke(composer: Composer, force: Int?) {
		// The five trailing Int values go through unchanged, followed by the composer and the
		// nullable force exactly as received; nothing here reads or checks any of them.
		activeMembershipComposable(state, taskModelActions, membership, 
			onShowTeamSettings, 
			onShowAccountSettings, 
			onShowHelp, 
			onBack, 
			onHome, 
			onToggleSettingsSection, 
			onToggleRoleMember, 
			onAdminChanged, 
			onLeaderChanged, 
			onLeaderMemberChanged, 
			onTeamNameChanged, 
			onSaveTeamName, 
			onAccountSurnameChanged, 
			onAccountPhoneChanged, 
			onAccountBirthdayChanged, 
			onSaveAccountProfile, 
			planningTimesActions, 
			onDeleteAccount, 
			onDismissAccountDeletionError, 
			onCreateInvitation, 
			onRevokeInvitation, 
			onRotateInvitation, 
			onInvitationShareConsumed, 
			onApproveJoinRequest, 
			onRejectJoinRequest, 
			onMemberTasks, 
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
			taskPermissions, 
			onTaskProfileToggle, 
			onTaskUserSelected, 
			onTaskFeedbackConsumed, 
			onTaskRevealConsumed, 
			onLogout, 
			changed, 
			changed1, 
			changed2, 
			changed3, 
			changed4, composer, force)
	}
}
