package ru.elmevio.task.team

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TeamBootstrapViewModel(
    application: Application,
    initialState: TeamBootstrapUiState = TeamBootstrapUiState(),
) : AndroidViewModel(application) {
    private val instanceId = ++viewModelInstanceCounter
    private val repository = TeamRepository(createSupabaseTeamApi(instanceId = instanceId))
    private val _state = MutableStateFlow(initialState)
    val state: StateFlow<TeamBootstrapUiState> = _state.asStateFlow()
    private var realtimeJob: Job? = null
    private var realtimeScope: TeamRealtimeScope? = null
    private var previousScreen: SupabaseTeamScreen? = null

    private fun ensureRealtimeSubscription(scope: TeamRealtimeScope?) {
        // A null scope means no subscription is wanted, so any running one is stopped.
        if (scope == null) {
            stopRealtimeSubscription()
            return
        }
        // Keep an already running subscription for the same scope.
        if (realtimeScope == scope && realtimeJob?.isActive == true) return
        // Cancel the previous collector before switching scope, so two subscriptions never deliver
        // events at once.
        realtimeJob?.cancel()
        realtimeScope = scope
        RealtimeTelemetry.debug(
            "subscription creating instance=$instanceId scope=$scope userId=${currentUserIdForLog()} teamId=${currentTeamIdForLog()}"
        )
        // The realtime state is moved to START before the collector launches, so observers see it
        // starting even before the first event.
        _state.update { it.copy(realtimeState = realtimeStateAfter(TeamRealtimeTransition.START)) }
        realtimeJob = viewModelScope.launch {
            repository.membershipChanges(scope)
                .retryWhen { cause, attempt -> retryTeamChanges(cause, attempt, scope) }
                .collect { event -> handleRealtimeEvent(event) }
        }
    }

    fun updateTeamName(value: String) {
        // Longer input is ignored, not truncated, so the field keeps its previous value.
        if (value.length <= 200) {
            _state.update { it.copy(teamName = value, message = null) }
        }
    }

    fun updateAccountSurname(value: String) {
        if (value.length <= 100) {
            _state.update { it.copy(accountSurname = value, message = null) }
        }
    }

    fun updateAccountPhone(value: String) {
        if (value.length <= 30) {
            _state.update { it.copy(accountPhone = value, message = null) }
        }
    }

    fun updateAccountBirthday(value: Date?) {
        _state.update { it.copy(accountBirthday = value, message = null) }
    }

    fun createTeam() {
        // Prevents a second create while one request is in flight.
        if (_state.value.isBusy) return
        // The name is trimmed first, so whitespace-only input counts as empty.
        val name = _state.value.teamName.trim()
        if (name.isEmpty()) {
            showMessage("Введите название команды.")
            return
        }
        if (name.length > 200) {
            showMessage("Название команды должно быть не длиннее 200 символов.")
            return
        }
        _state.update { it.copy(isBusy = true, message = null) }
        viewModelScope.launch {
            runCatching {
                repository.createTeam(name)
                val completedMembership = repository.loadCurrentMembershipState()
                // The team may exist on the server even when this check fails. The whole state is
                // then replaced with LoadFailed, which drops the form and the busy flag instead of
                // leaving the user stuck.
                if (completedMembership !is TeamMembershipState.ActiveMembership || TeamRole.ADMIN !in completedMembership.roles) {
                    _state.value = TeamBootstrapUiState(
                        membership = TeamMembershipState.LoadFailed("Команда создана, но роль администратора не подтверждена. Обновите состояние."),
                    )
                    return@launch
                }
                // A fresh state is built rather than copied, so the create form, the typed name
                // and the earlier flags are all cleared once the team is active.
                _state.value = TeamBootstrapUiState(
                    membership = completedMembership,
                    message = "Команда создана.",
                    screen = SupabaseTeamScreen.TASKS,
                    currentUserId = completedMembership.currentUserId,
                    simpleTasksLoaded = true,
                )
                // The subscription starts only after the state holds the confirmed membership that
                // its scope comes from.
                ensureRealtimeSubscription(TeamRefreshPolicy.realtimeScope(completedMembership))
            }.fold(onSuccess = {}, onFailure = { handleCreateTeamFailure(it) })
        }
    }

    fun showCreateTeamForm() {
        _state.update { it.copy(showCreateTeamForm = true, showJoinBoundary = false, message = null) }
    }

    fun hideCreateTeamForm() {
        _state.update { it.copy(showCreateTeamForm = false, teamName = "", message = null) }
    }

    fun showJoinBoundary() {
        _state.update { it.copy(showCreateTeamForm = false, showJoinBoundary = true, message = null) }
    }

    fun hideJoinBoundary() {
        _state.update { it.copy(showJoinBoundary = false, message = null) }
    }

    fun showTeamSettings() {
        val membership = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        if (TeamRole.ADMIN !in membership.roles) return
        previousScreen = _state.value.screen
        _state.update {
            it.copy(
                screen = SupabaseTeamScreen.TEAM_SETTINGS,
                teamName = membership.team.name,
                message = null,
                siteSectionTransitionGuard = null,
                pendingTeamCode = null,
            )
        }
    }

    fun showAccountSettings() {
        val membership = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        // Quietly does nothing if the current user is missing from the member list.
        val currentUser =
            membership.members.firstOrNull { it.id == membership.currentUserId } ?: return
        previousScreen = _state.value.screen
        _state.update {
            it.copy(
                screen = SupabaseTeamScreen.ACCOUNT_SETTINGS,
                accountSurname = currentUser.surname,
                accountPhone = currentUser.phone,
                accountBirthday = currentUser.birthday?.toLocalDateValue(),
                message = null,
            )
        }
        // Skip reloading when the saved planning times already belong to this user. A different
        // owner or no saved value triggers a load.
        if (_state.value.planningTimesOwnerId == membership.currentUserId && _state.value.planningTimes.saved != null) return
        loadPlanningTimes()
    }

}
