package ru.elmevio.task.team

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.elmevio.task.model.PlanningTimes
import ru.elmevio.task.model.PlanningTimesEditor

class TeamBootstrapViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val repository: TeamRepository
    private val _state: MutableStateFlow<TeamBootstrapUiState>
    val state: StateFlow<TeamBootstrapUiState>

    fun editPlanningTimes(value: PlanningTimes) {
        _state.update { current ->
            current.copy(planningTimes = current.planningTimes.edit(value))
        }
    }

    fun loadPlanningTimes() {
        val uid = (_state.value.membership as? TeamMembershipState.ActiveMembership)?.currentUserId ?: return
        val current = _state.value
        // Skip while a load is running or a submission is pending for this user, so the draft and
        // the in-flight request are not overwritten.
        if (current.planningTimesOwnerId == uid && (current.planningTimes.busy || current.planningTimes.pending != null)) return
        _state.update { value ->
            val base = value.takeIf { it.planningTimesOwnerId == uid }?.planningTimes ?: PlanningTimesEditor()
            value.copy(planningTimesOwnerId = uid, planningTimes = base.copy(busy = true, error = null))
        }
        viewModelScope.launch {
            try {
                val times = repository.getMyPlanningTimes()
                updatePlanningTimesFor(uid) { editor ->
                    editor.loaded(times)
                }
            } catch (error: Throwable) {
                // Cancellation is rethrown so the scope can stop normally; it is not shown as a
                // load error.
                if (error is CancellationException) throw error
                updatePlanningTimesFor(uid) { editor ->
                    editor.failed(
                        "Не удалось загрузить личное время. Повторите загрузку.",
                        previousAvailable = true
                    )
                }
            } finally {
                // Runs after success and failure alike, keyed by the uid captured at launch.
                updatePlanningTimesFor(uid) { editor -> editor.copy(busy = false) }
            }
        }
    }

    fun savePlanningTimes() {
        val uid = (_state.value.membership as? TeamMembershipState.ActiveMembership)?.currentUserId ?: return
        val current = _state.value
        // Saving needs an editor owned by this user, nothing in flight, and a loaded baseline in
        // saved.
        if (current.planningTimesOwnerId != uid || current.planningTimes.busy || current.planningTimes.saved == null) return
        val submitting = current.planningTimes.submitting()
        // A null pending means there is nothing to send.
        val pending = submitting.pending ?: return
        _state.update { value -> value.copy(planningTimes = submitting) }
        viewModelScope.launch {
            try {
                val saved = repository.setMyPlanningTimes(pending)
                updatePlanningTimesFor(uid) { editor ->
                    editor.loaded(saved)
                }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                // A non-RPC failure leaves the outcome unknown, so previousAvailable is false and
                // the same submission should be retried.
                val isRpcFailure = error is TeamRpcException
                // Only VERSION_CONFLICT has its own text; null and other codes both depend only on
                // isRpcFailure.
                val message = when ((error as? TeamRpcException)?.businessCode) {
                    TeamBusinessErrorCode.VERSION_CONFLICT -> {
                        "Настройки изменены в другом окне. Ваш черновик сохранён; загрузите актуальные значения перед новой правкой."
                    }
                    null -> if (isRpcFailure) {
                        "Сервер отклонил сохранение. Черновик сохранён; повторите загрузку."
                    } else {
                        "Результат сохранения неизвестен. Повторите ту же отправку; изменение времени временно недоступно."
                    }
                    else -> if (isRpcFailure) {
                        "Сервер отклонил сохранение. Черновик сохранён; повторите загрузку."
                    } else {
                        "Результат сохранения неизвестен. Повторите ту же отправку; изменение времени временно недоступно."
                    }
                }
                updatePlanningTimesFor(uid) { editor ->
                    editor.failed(message, previousAvailable = isRpcFailure)
                }
            } finally {
                updatePlanningTimesFor(uid) { editor -> editor.copy(busy = false) }
            }
        }
    }

    private fun updatePlanningTimesFor(uid: String, update: (PlanningTimesEditor) -> PlanningTimesEditor) {
        _state.update { value -> value.updateCreationPlanningTimes(uid, update) }
    }

    fun saveTeamName() {
        // Rejects a rename while another team action is running.
        if (_state.value.isBusy) return
        val membership = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        if (TeamRole.ADMIN !in membership.roles) return
        // A null result means the name is invalid.
        val normalized = normalizeTeamName(_state.value.teamName) ?: run {
            showMessage("Введите название команды длиной от 1 до 200 символов.")
            return
        }
        _state.update { it.copy(isBusy = true, message = null) }
        viewModelScope.launch {
            try {
                repository.renameTeam(normalized)
                refreshAfterAction("Название команды сохранено.")
            } catch (throwable: Throwable) {
                handleTeamActionFailure("Rename team", throwable)
            }
        }
    }

}
