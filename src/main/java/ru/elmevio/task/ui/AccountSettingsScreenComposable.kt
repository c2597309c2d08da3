package ru.elmevio.task.ui

import androidx.compose.runtime.Composer
import ru.elmevio.task.team.TeamBootstrapUiState
import ru.elmevio.task.team.TeamMemberSummary
import java.util.Date

// Holds the captured arguments and hands them, with the composer, to accountSettingsScreenComposable.
class AccountSettingsScreenComposable(
	private val state: TeamBootstrapUiState,
	private val planningTimesActions: PlanningTimesActions,
	private val ownMember: TeamMemberSummary,
	private val isAdmin: Boolean,
	private val onAccountSurnameChange: (String) -> Unit,
	private val onPhoneChange: (String) -> Unit,
	private val onBirthdayChange: (Date?) -> Unit,
	private val onSaveClick: () -> Unit,
	private val onFinalAccountDeletionConfirm: () -> Unit,
	private val onAccountDeletionErrorDismiss: () -> Unit,
	private val onShowTeamSettings: () -> Unit,
	private val onShowAccountSettings: () -> Unit,
	private val onShowHelp: () -> Unit,
	private val onBackClick: () -> Unit,
	private val onHomeClick: () -> Unit,
	private val onLogout: () -> Unit,
	private val changed: Int,
	private val changed1: Int
) : Function2<Composer, Int?, Unit> {
	/**
	 * Order matters: onAccountSurnameChange and onPhoneChange, and onSaveClick to onLogout
	 * share types, so a swapped argument still compiles and silently exchanges callbacks.
	 */
	override fun invoke(composer: Composer, force: Int?) {
		// changed and changed1 pass through unchanged, just before the composer and force.
		accountSettingsScreenComposable(state, planningTimesActions, ownMember, isAdmin, 
			onAccountSurnameChange, 
			onPhoneChange, 
			onBirthdayChange, 
			onSaveClick, 
			onFinalAccountDeletionConfirm, 
			onAccountDeletionErrorDismiss, 
			onShowTeamSettings, 
			onShowAccountSettings, 
			onShowHelp, 
			onBackClick, 
			onHomeClick, 
			onLogout, 
			changed, changed1, composer, force)
	}
}
