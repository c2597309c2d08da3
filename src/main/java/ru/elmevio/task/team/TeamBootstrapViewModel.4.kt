package ru.elmevio.task.team

import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.elmevio.task.model.TaskPriority
import ru.elmevio.task.ui.taskPresentationTab
import ru.elmevio.task.viewmodel.TaskTab
import java.util.concurrent.CancellationException

class TeamBootstrapViewModel(application: Application) : AndroidViewModel(application) {
    private var isForeground = false
    private var pollingJob: Job? = null
    private var taskStateEpoch = 0L
    private val repository: TeamRepository
    private val _state: MutableStateFlow<TeamBootstrapUiState>
    private val state: StateFlow<TeamBootstrapUiState>
    private val _accountDeletedEvents: MutableSharedFlow<Unit>
    private val preferences: SharedPreferences
    private var previousScreen: SupabaseTeamScreen? = null

    fun saveAccountProfile() {
        if (_state.value.isBusy) {
            return
        }
        val value = _state.value
        val draft = normalizeProfileDraft(value.accountSurname, value.accountPhone, value.accountBirthday)
        if (draft == null) {
            showMessage("Проверьте ФИО или Никнейм и телефон.")
            return
        }
        // isBusy is set before the coroutine starts, so a second tap is rejected by the guard
        // above while the save is running.
        _state.update { it.copy(isBusy = true, message = null) }
        viewModelScope.launch {
            try {
                repository.updateMyProfile(draft.surname, draft.phone, draft.birthday)
                refreshAfterAction("Профиль сохранён.")
            } catch (e: Throwable) {
                handleTeamActionFailure("Update profile", e)
            }
        }
    }

    fun deleteAccount() {
        if (_state.value.isBusy) {
            return
        }
        _state.update { it.copy(isBusy = true, message = null, accountDeletionError = null) }
        viewModelScope.launch {
            try {
                repository.deleteMyAccount()
                val effects = AccountDeletionClientPolicy.afterRpcSuccess()
                if (effects.stopRealtime) {
                    // Polling and realtime stop before the state is reset, so a poll or update
                    // arriving later cannot refill the cleared state.
                    pollingJob?.cancel()
                    pollingJob = null
                    isForeground = false
                    stopRealtimeSubscription()
                }
                if (effects.clearTeamAndTaskState) {
                    // This clears every key in these preferences, not only team keys.
                    preferences.edit().clear().apply()
                    // The whole state is replaced rather than copied, so no team or task field
                    // survives the deletion.
                    _state.value = TeamBootstrapUiState(membership = TeamMembershipState.SessionRequired)
                }
                if (effects.showLogin) {
                    _accountDeletedEvents.emit(Unit)
                }
            } catch (e: Throwable) {
                // Cancellation of viewModelScope must propagate instead of being shown as a failed
                // deletion.
                if (e is CancellationException) {
                    throw e
                }
                val rpcError = e as? TeamRpcException
                if (rpcError != null) {
                    // Only the business code is logged for RPC failures; other errors go through
                    // classifyFailure.
                    Log.w("ElmevioSupabaseTeam", "Delete account failed: code=${rpcError.businessCode.wireValue}")
                } else {
                    logFailure("Delete account", classifyFailure(e), e)
                }
                _state.update {
                    it.copy(
                        isBusy = false,
                        message = null,
                        accountDeletionError = AccountDeletionClientPolicy.failureMessage(
                            rpcError?.businessCode,
                            isNetworkFailure(e)
                        )
                    )
                }
            }
        }
    }

    fun dismissAccountDeletionError() {
        _state.update { it.copy(accountDeletionError = null) }
    }

    fun showHelp() {
        // Recorded so navigateBack can return to the screen that opened help.
        previousScreen = _state.value.screen
        _state.update { it.copy(message = null, screen = SupabaseTeamScreen.HELP) }
    }

    fun navigateHome() {
        val membership = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        // Already looking at the current user's own tasks.
        if (_state.value.screen == SupabaseTeamScreen.TASKS &&
            _state.value.selectedTaskMemberId == membership.currentUserId
        ) {
            return
        }
        showMemberTasks(membership.currentUserId)
    }

    fun showTeam() {
        // Each change of task context bumps the epoch: leaving to the team screen, opening or
        // switching a member, and changing tabs.
        taskStateEpoch += 1L
        _state.update {
            it.copy(
                message = null,
                screen = SupabaseTeamScreen.HOME,
                selectedTaskId = null,
                editingTaskId = null,
                editTaskText = null,
                editTaskPriority = null,
                selectedTaskMemberId = null,
                expandedTaskId = null,
                isTaskSheetOpen = false,
                taskActionError = null,
                assignTaskRequest = null,
                completionCommentRequest = null
            )
        }
        previousScreen = SupabaseTeamScreen.HOME
    }

    fun navigateBack() {
        val screen = TeamNavigationPolicy.backDestination(_state.value.screen, previousScreen)
        // Screens other than HOME and TASKS go to the policy's back destination. previousScreen is
        // then reset to HOME, so the next back does not bounce to the old screen.
        if (_state.value.screen != SupabaseTeamScreen.HOME && _state.value.screen != SupabaseTeamScreen.TASKS) {
            _state.update {
                it.copy(message = null, screen = screen, selectedTaskId = null, editingTaskId = null)
            }
            previousScreen = SupabaseTeamScreen.HOME
            return
        }
        // From HOME or TASKS, back opens the current user's tasks, or does nothing if they are
        // already shown.
        navigateHome()
    }

    fun showMemberTasks(memberId: String) {
        val membership = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        // Only active, non-deleted members can be opened.
        if (membership.members.none { it.id == memberId && it.isActive && it.deletedAt == null }) {
            return
        }
        // Unlike switchTaskMember, opening from the team screen resets back navigation to HOME and
        // passes true to selectTaskMember.
        previousScreen = SupabaseTeamScreen.HOME
        taskStateEpoch += 1L
        _state.update { selectTaskMember(it, memberId, true) }
        queueRefresh(TeamRefreshTrigger.MANUAL)
    }

    fun switchTaskMember(memberId: String) {
        val membership = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        // Same filter as showMemberTasks: inactive or deleted members are ignored.
        if (membership.members.none { it.id == memberId && it.isActive && it.deletedAt == null }) {
            return
        }
        taskStateEpoch += 1L
        _state.update { selectTaskMember(it, memberId, false) }
        queueRefresh(TeamRefreshTrigger.MANUAL)
    }

    fun selectTaskTab(tab: TaskTab) {
        taskStateEpoch += 1L
        _state.update {
            it.copy(
                message = null,
                taskTab = taskPresentationTab(tab),
                expandedTaskId = null,
                taskActionError = null,
                assignTaskRequest = null
            )
        }
    }

    fun updateNewTaskText(value: String) {
        _state.update { state ->
            editCreationDraft(state) { it.copy(message = null, newTaskText = value) }
        }
    }

    fun selectNewTaskPriority(priority: TaskPriority) {
        _state.update { state ->
            editCreationDraft(state) { it.copy(message = null, newTaskPriority = priority) }
        }
    }
}
