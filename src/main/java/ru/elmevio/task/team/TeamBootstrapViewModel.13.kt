package ru.elmevio.task.team

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * This ViewModel holds the team screen state. It turns failed team actions into a user-facing
 * message and, for some error codes, a reload.
 */
class TeamBootstrapViewModel(
    application: Application
) : AndroidViewModel(application) {

    /**
     * This is written only inside this class. Consumers get the read-only view below.
     */
    private val _state = MutableStateFlow(TeamBootstrapUiState())
    val state: StateFlow<TeamBootstrapUiState> = _state.asStateFlow()

    internal fun handleTeamActionFailure(operation: String, throwable: Throwable) {
        // This is the same class coroutines use for cancellation on the JVM. Rethrowing it lets a
        // cancelled action stop quietly instead of being shown as a failed action and triggering a
        // refresh.
        if (throwable is CancellationException) throw throwable
        val rpcException = throwable as? TeamRpcException
        if (rpcException != null) {
            // RPC failures log just the wire code with no throwable, so no stack trace is written
            // for them. All other failures are classified and logged with the throwable.
            Log.w("TaskSupabaseTeam", "$operation failed: code=${rpcException.businessCode.wireValue}")
        } else {
            logFailure(operation, classifyFailure(throwable), throwable)
        }
        // This is null for any failure that is not a TeamRpcException, so those failures always
        // fall through to the else branch below.
        val businessCode = rpcException?.businessCode
        val message = when (businessCode) {
            TeamBusinessErrorCode.INVITATION_ALREADY_USED ->
                "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u043d\u043e\u0435 \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u0435 \u043d\u0435\u043b\u044c\u0437\u044f \u043e\u0442\u043e\u0437\u0432\u0430\u0442\u044c."
            TeamBusinessErrorCode.INVITATION_NOT_FOUND ->
                "\u041f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u0435 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e."
            TeamBusinessErrorCode.JOIN_REQUEST_NOT_FOUND ->
                "\u0417\u0430\u044f\u0432\u043a\u0430 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430."
            TeamBusinessErrorCode.JOIN_REQUEST_ALREADY_PROCESSED ->
                "\u0417\u0430\u044f\u0432\u043a\u0430 \u0443\u0436\u0435 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u0430\u043d\u0430."
            TeamBusinessErrorCode.FORBIDDEN_ADMIN_ONLY ->
                "\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043f\u0440\u0430\u0432 \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u0430."
            TeamBusinessErrorCode.LAST_ADMIN_REQUIRED ->
                "\u0412 \u043a\u043e\u043c\u0430\u043d\u0434\u0435 \u0434\u043e\u043b\u0436\u0435\u043d \u043e\u0441\u0442\u0430\u0442\u044c\u0441\u044f \u0445\u043e\u0442\u044f \u0431\u044b \u043e\u0434\u0438\u043d \u0430\u043a\u0442\u0438\u0432\u043d\u044b\u0439 \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440."
            TeamBusinessErrorCode.MEMBER_NOT_ACTIVE ->
                "\u0420\u043e\u043b\u044c \u043c\u043e\u0436\u043d\u043e \u043d\u0430\u0437\u043d\u0430\u0447\u0438\u0442\u044c \u0442\u043e\u043b\u044c\u043a\u043e \u0430\u043a\u0442\u0438\u0432\u043d\u043e\u043c\u0443 \u0447\u043b\u0435\u043d\u0443 \u043a\u043e\u043c\u0430\u043d\u0434\u044b."
            TeamBusinessErrorCode.INVALID_MANAGED_MEMBER ->
                "\u0412\u044b\u0431\u0440\u0430\u043d\u043d\u0430\u044f \u0441\u0432\u044f\u0437\u044c \u0440\u0443\u043a\u043e\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044f \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430."
            TeamBusinessErrorCode.SUBORDINATE_MANAGER_FORBIDDEN ->
                "\u0420\u0443\u043a\u043e\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044f \u043d\u0435\u043b\u044c\u0437\u044f \u043d\u0430\u0437\u043d\u0430\u0447\u0438\u0442\u044c \u043f\u043e\u0434\u0447\u0438\u043d\u0451\u043d\u043d\u044b\u043c \u0434\u0440\u0443\u0433\u043e\u0433\u043e \u0440\u0443\u043a\u043e\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044f."
            TeamBusinessErrorCode.INVALID_TEAM_NAME ->
                "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u043a\u043e\u043c\u0430\u043d\u0434\u044b: \u043e\u0442 1 \u0434\u043e 200 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432."
            TeamBusinessErrorCode.INVALID_PROFILE ->
                "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0424\u0418\u041e \u0438\u043b\u0438 \u041d\u0438\u043a\u043d\u0435\u0439\u043c \u0438 \u0442\u0435\u043b\u0435\u0444\u043e\u043d."
            TeamBusinessErrorCode.INVALID_TASK_STATE ->
                "\u0421\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u0437\u0430\u0434\u0430\u0447\u0438 \u0443\u0436\u0435 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u043e\u0441\u044c."
            // Both conflict codes share one message. Together with the reload below, they make the
            // user retry against fresh data.
            TeamBusinessErrorCode.VERSION_CONFLICT,
            TeamBusinessErrorCode.PLAN_VERSION_CONFLICT ->
                "!!! \u0414\u0430\u043d\u043d\u044b\u0435 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0438\u0441\u044c. \u041e\u0431\u043d\u043e\u0432\u043b\u044f\u0435\u043c \u0437\u0430\u0434\u0430\u0447\u0443; \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435."
            TeamBusinessErrorCode.APPROVAL_REQUIRED ->
                "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0434\u043e\u0436\u0434\u0438\u0442\u0435\u0441\u044c \u0441\u043e\u0433\u043b\u0430\u0441\u043e\u0432\u0430\u043d\u0438\u044f \u0437\u0430\u0434\u0430\u0447\u0438."
            TeamBusinessErrorCode.ACCESS_CONFIRMATION_REQUIRED ->
                "\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435 \u043f\u0440\u0435\u0434\u043e\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u0443."
            TeamBusinessErrorCode.DUE_TIME_REQUIRED ->
                "\u0423\u043a\u0430\u0436\u0438\u0442\u0435 \u0432\u0440\u0435\u043c\u044f \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f."
            TeamBusinessErrorCode.INVALID_DURATION ->
                "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0434\u043d\u0438, \u0447\u0430\u0441\u044b \u0438 \u043c\u0438\u043d\u0443\u0442\u044b."
            TeamBusinessErrorCode.INVALID_TIMEZONE_OFFSET_MINUTES ->
                "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u0447\u0430\u0441\u043e\u0432\u043e\u0439 \u043f\u043e\u044f\u0441."
            TeamBusinessErrorCode.INVALID_ASSIGNEE ->
                "\u0412\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0439 \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d."
            TeamBusinessErrorCode.APPROVER_IS_EXECUTOR ->
                "\u0421\u043e\u0433\u043b\u0430\u0441\u0443\u044e\u0449\u0438\u0439 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u0438\u0441\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u0435\u043c."
            // Three permission codes are collapsed into one message. FORBIDDEN_ADMIN_ONLY keeps
            // its own message above.
            TeamBusinessErrorCode.NOT_ALLOWED,
            TeamBusinessErrorCode.FORBIDDEN,
            TeamBusinessErrorCode.FORBIDDEN_MEMBER_ONLY ->
                "\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043f\u0440\u0430\u0432 \u0434\u043b\u044f \u044d\u0442\u043e\u0433\u043e \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f."
            TeamBusinessErrorCode.TASK_NOT_FOUND ->
                "\u0417\u0430\u0434\u0430\u0447\u0430 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430 \u0438\u043b\u0438 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u0434\u043b\u044f \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0430"
            TeamBusinessErrorCode.INVALID_TASK_TEXT ->
                "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0442\u0435\u043a\u0441\u0442 \u0437\u0430\u0434\u0430\u0447\u0438."
            TeamBusinessErrorCode.INVALID_PRIORITY ->
                "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043f\u0440\u0438\u043e\u0440\u0438\u0442\u0435\u0442 \u0437\u0430\u0434\u0430\u0447\u0438."
            // Invalid executor, approver and observer all map to the same message.
            // INVALID_ASSIGNEE has a separate one.
            TeamBusinessErrorCode.INVALID_EXECUTOR,
            TeamBusinessErrorCode.INVALID_APPROVER,
            TeamBusinessErrorCode.INVALID_OBSERVER ->
                "\u0412\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0439 \u0447\u043b\u0435\u043d \u043a\u043e\u043c\u0430\u043d\u0434\u044b \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d."
            else ->
                if (isNetworkFailure(throwable)) {
                    "\u041d\u0435\u0442 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442."
                } else {
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443."
                }
        }
        // Every failure sets a message through the policy, including network and unknown errors.
        // Only the codes below also queue a reload.
        _state.update { TeamRoleManagementPolicy.afterFailure(it, message) }
        // Stale or missing data on the server: reload so the user sees the current state.
        if (businessCode in setOf(
                TeamBusinessErrorCode.VERSION_CONFLICT,
                TeamBusinessErrorCode.PLAN_VERSION_CONFLICT,
                TeamBusinessErrorCode.TASK_NOT_FOUND,
                TeamBusinessErrorCode.NOT_ALLOWED
            )
        ) {
            // The reload is queued with the MANUAL trigger, the same as for the other codes in the
            // set.
            queueRefresh(TeamRefreshTrigger.MANUAL)
        }
    }

    /**
     * Returns the selected member only when it is someone other than the current user and still an
     * active member of this team. It returns null if nothing is selected, if the user selected
     * themselves, or if the member is missing or inactive. For example, if the selection is "b"
     * and the current user is "a", the result is "b" only when "b" is in members with isActive
     * true.
     */
    internal fun projectionMember(membership: TeamMembershipState.ActiveMembership): String? {
        val selected = _state.value.selectedTaskMemberId ?: return null
        return selected.takeIf { memberId ->
            memberId != membership.currentUserId && membership.members.any { it.id == memberId && it.isActive }
        }
    }
}
