package ru.elmevio.task.team

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class TeamBootstrapViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private lateinit var repository: TeamRepository
    private lateinit var taskRepository: TaskRepository
    private val _state = MutableStateFlow(TeamBootstrapUiState())

    val state: StateFlow<TeamBootstrapUiState> = _state.asStateFlow()

    fun loadTaskReport(from: String, until: String) {
        // A call made while another action is busy is dropped, not queued.
        if (_state.value.isBusy) return
        _state.update { it.copy(isBusy = true, message = null) }
        viewModelScope.launch {
            runCatching { taskRepository.loadReport(from, until) }
                .mapCatching { report ->
                    val active = _state.value.membership as? TeamMembershipState.ActiveMembership
                    // With no active membership the map is empty and every entry is labelled
                    // "Участник".
                    val profiles = active?.knownProfiles.orEmpty().associateBy { it.id }
                    val readableReport = report.copy(
                        entries = report.entries.map { entry ->
                            val profile = profiles[entry.userId]
                            entry.copy(
                                name = when {
                                    // A deleted profile gets the deleted label even if it still
                                    // has a surname.
                                    profile?.deletedAt != null -> "Удалённый пользователь"
                                    // A null or blank surname falls back to the generic member
                                    // label.
                                    profile != null -> profile.surname?.takeIf(String::isNotBlank)
                                        ?: "Участник"
                                    else -> "Участник"
                                },
                            )
                        },
                    )
                    _state.update {
                        it.copy(
                            isBusy = false,
                            taskReport = readableReport,
                        )
                    }
                }
                .onFailure { throwable ->
                    handleTeamActionFailure("Task time report", throwable)
                }
        }
    }

    fun saveTeamTaskSettings(timezoneName: String, timeTrackingEnabled: Boolean) {
        if (_state.value.isBusy) return
        // The zone is checked before isBusy is set, so a bad name only shows a message. ZoneId.of
        // also accepts offsets such as "+03:00".
        val timezoneError = runCatching { ZoneId.of(timezoneName) }.isFailure
        if (timezoneError) {
            showMessage("Выберите поддерживаемый часовой пояс, например Europe/Moscow.")
            return
        }
        _state.update { it.copy(isBusy = true, message = null) }
        viewModelScope.launch {
            runCatching {
                taskRepository.updateSettings(
                    timezone = timezoneName,
                    trackingEnabled = timeTrackingEnabled,
                    timeTrackingButtonVisible = true,
                )
            }
                .mapCatching { refreshAfterAction("Настройки команды сохранены.") }
                .onFailure { throwable -> handleTeamActionFailure("Task team settings", throwable) }
        }
    }

    fun toggleSettingsSection(section: SupabaseTeamSettingsSection) {
        _state.update {
            it.copy(
                message = null,
                expandedSettingsSection = if (it.expandedSettingsSection == section) {
                    null
                } else {
                    section
                },
                expandedRoleMemberId = null,
            )
        }
    }

    fun toggleRoleMember(memberId: String) {
        val active = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        if (!TeamRoleManagementPolicy.canShowControls(active)) return
        // Only a known, non-deleted profile can expand role controls.
        if (active.knownProfiles.none { it.id == memberId && it.deletedAt == null }) return
        _state.update {
            it.copy(
                message = null,
                expandedRoleMemberId = if (it.expandedRoleMemberId == memberId) null else memberId,
            )
        }
    }

    fun updateMemberAdmin(memberId: String, enabled: Boolean) {
        val active = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        when (TeamRoleManagementPolicy.adminDecision(active, memberId, enabled)) {
            TeamRoleActionDecision.ALLOWED -> launchRoleAction(
                operation = if (enabled) "Grant admin" else "Revoke admin",
                successMessage = if (enabled) {
                    "Администратор назначен."
                } else {
                    "Роль администратора снята."
                },
            ) {
                repository.updateMemberAdmin(memberId, enabled)
            }
            TeamRoleActionDecision.NOT_ADMIN -> showMessage("Недостаточно прав администратора.")
            TeamRoleActionDecision.MEMBER_UNAVAILABLE -> {
                showMessage("Роль можно назначить только активному члену команды.")
            }
            TeamRoleActionDecision.LAST_ACTIVE_ADMIN -> {
                showMessage("В команде должен остаться хотя бы один активный администратор.")
            }
            // An unchanged role is a silent no-op with no message.
            TeamRoleActionDecision.NO_CHANGE -> Unit
            TeamRoleActionDecision.LEADER_CANNOT_BE_SUBORDINATE -> {
                showMessage("Сначала снимите назначение этого члена команды у руководителя.")
            }
        }
    }

}
