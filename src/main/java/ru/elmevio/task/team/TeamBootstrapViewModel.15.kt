package ru.elmevio.task.team

import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import io.github.jan.supabase.auth.exception.AuthErrorCode
import io.github.jan.supabase.auth.exception.AuthRestException
import io.github.jan.supabase.auth.exception.AuthSessionMissingException
import io.github.jan.supabase.auth.exception.TokenExpiredException
import io.github.jan.supabase.exceptions.HttpRequestException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TeamBootstrapViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val repository: TeamRepository = app.container.teamRepository
    private val preferences: SharedPreferences =
        application.getSharedPreferences(PREFS_NAME, Application.MODE_PRIVATE)
    private val _state = MutableStateFlow(TeamBootstrapUiState())
    val state: StateFlow<TeamBootstrapUiState> = _state.asStateFlow()

    private suspend fun handleCreateTeamFailure(throwable: Throwable) {
        // Coroutine cancellation has to propagate rather than turn into an error message;
        // kotlinx's CancellationException aliases this JVM type, so this check catches it.
        if (throwable is CancellationException) throw throwable
        if (throwable is TeamRpcException) {
            Log.w(TAG, "Create team RPC failed: code=${throwable.businessCode.wireValue}")
            when (throwable.businessCode) {
                // A missing profile is treated the same as an incomplete one, so both send the
                // user to profile completion.
                TeamBusinessErrorCode.ProfileIncomplete, TeamBusinessErrorCode.ProfileNotFound ->
                    _state.update {
                        it.copy(
                            membership = TeamMembershipState.ProfileIncomplete,
                            isBusy = false,
                            message = "Сначала заполните профиль."
                        )
                    }

                TeamBusinessErrorCode.TeamNameRequired ->
                    _state.update {
                        it.copy(
                            isBusy = false,
                            message = "Проверьте название команды: от 1 до 200 символов."
                        )
                    }

                TeamBusinessErrorCode.AlreadyMember -> {
                    // The membership is reloaded once, before the state is updated.
                    val active = runCatching { repository.loadCurrentMembershipState() }.getOrNull()
                    _state.update {
                        it.copy(
                            membership = active as? TeamMembershipState.ActiveMembership
                                ?: TeamMembershipState.AccessUnavailable(
                                    "Аккаунт уже связан с командой, но доступ к ней недоступен. Обратитесь к администратору."
                                ),
                            isBusy = false,
                            message = null
                        )
                    }
                }

                TeamBusinessErrorCode.PendingJoinRequestExists -> {
                    // If the reload fails, the state becomes LoadFailed. The existing message is
                    // left untouched here, unlike the AlreadyMember branch, which clears it.
                    val pending = runCatching { repository.loadCurrentMembershipState() }.getOrNull()
                    _state.update {
                        it.copy(
                            membership = pending as? TeamMembershipState.PendingApproval
                                ?: TeamMembershipState.LoadFailed("Заявка уже существует, но её состояние не удалось загрузить."),
                            isBusy = false
                        )
                    }
                }

                TeamBusinessErrorCode.AccountAccessUnavailable -> _state.update {
                    it.copy(
                        membership = TeamMembershipState.AccessUnavailable(
                            "Доступ к команде приостановлен. Обратитесь к администратору."
                        ),
                        isBusy = false
                    )
                }

                TeamBusinessErrorCode.Unauthorized -> _state.update {
                    it.copy(membership = TeamMembershipState.SessionRequired, isBusy = false)
                }

                // Both codes show the same suspended-access text as AccountAccessUnavailable.
                TeamBusinessErrorCode.TeamSettingsAdminOnly,
                TeamBusinessErrorCode.MemberLimitReached -> _state.update {
                    it.copy(
                        membership = TeamMembershipState.AccessUnavailable(
                            "Доступ к команде приостановлен. Обратитесь к администратору."
                        ),
                        isBusy = false
                    )
                }

                else -> showMessage(
                    "Не удалось создать команду. Повторите попытку."
                )
            }
            // Business errors stop here so they never reach the generic exception classification
            // below.
            return
        }
        val category = classifyFailure(throwable)
        logFailure("Create team", category, throwable)
        _state.update {
            it.copy(
                membership = if (category == TeamFailureCategory.SESSION) {
                    TeamMembershipState.SessionRequired
                } else {
                    it.membership
                },
                isBusy = false,
                message = loadFailureMessage(category),
            )
        }
    }

    /**
     * Clears the busy flag and leaves the membership unchanged.
     */
    private fun showMessage(message: String) {
        _state.update { it.copy(isBusy = false, message = message) }
    }

    private fun normalizeLoadedState(loaded: TeamMembershipState): TeamMembershipState =
        TeamRefreshPolicy.applyAuthoritative(
            loaded = loaded,
            dismissedPendingRequestId = preferences.getString(KEY_DISMISSED_JOIN_REQUEST_ID, null)
        )

    private fun classifyFailure(throwable: Throwable): TeamFailureCategory {
        val restError = (throwable as? AuthRestException)?.errorCode
        // The class name is part of the fingerprint, so a class named like
        // "SocketTimeoutException" becomes "sockettimeoutexception …" and matches "timeout" even
        // when the message is empty.
        val fingerprint = "${throwable::class.simpleName.orEmpty()} ${throwable.message.orEmpty()}".lowercase()
        return when {
            // The network check runs first. A session exception whose message mentions "connect"
            // or "network" is therefore classed as NETWORK.
            throwable is HttpRequestException || throwable is IOException ||
                fingerprint.contains("timeout") ||
                fingerprint.contains("connect") ||
                fingerprint.contains("network") ||
                fingerprint.contains("unresolvedaddress") -> TeamFailureCategory.NETWORK
            // restError is null for any exception that is not AuthRestException, and null is never
            // in the set.
            throwable is AuthSessionMissingException ||
                throwable is TokenExpiredException ||
                restError in SESSION_ERROR_CODES -> TeamFailureCategory.SESSION
            else -> TeamFailureCategory.UNKNOWN
        }
    }

    private fun isNetworkFailure(throwable: Throwable): Boolean =
        classifyFailure(throwable) == TeamFailureCategory.NETWORK

    private fun loadFailureMessage(category: TeamFailureCategory): String =
        when (category) {
            TeamFailureCategory.SESSION -> "Сессия завершена. Войдите снова."
            TeamFailureCategory.NETWORK -> "Нет соединения с сервером. Проверьте интернет."
            TeamFailureCategory.UNKNOWN -> "Не удалось загрузить состояние команды."
        }

    private fun logFailure(operation: String, category: TeamFailureCategory, throwable: Throwable) {
        // Only the category and the exception class name are logged, never the message.
        Log.w(TAG, "$operation failed: category=${category.name} exception=${throwable::class.simpleName.orEmpty()}")
    }

    private companion object {
        const val TAG = "ElmevioSupabaseTeam"
        const val PREFS_NAME = "elmevio_team_bootstrap"
        const val KEY_DISMISSED_JOIN_REQUEST_ID = "dismissed_join_request_id"
        /**
         * Group 1 is a 6–128 character token, either at the start of the input or right after
         * "/t/", followed by "/", "?", "#" or the end. For example, "/t/abc123?x=1" yields
         * "abc123".
         */
        val INVITATION_TOKEN_PATTERN = Regex("""(?:^|/t/)([A-Za-z0-9_-]{6,128})(?:[/?#]|$)""")
        val SESSION_ERROR_CODES = setOf(
            AuthErrorCode.SessionExpired,
            AuthErrorCode.SessionNotFound,
            AuthErrorCode.RefreshTokenAlreadyUsed,
            AuthErrorCode.RefreshTokenNotFound,
            AuthErrorCode.InvalidJwt
        )
    }

    private enum class TeamFailureCategory {
        NETWORK,
        SESSION,
        UNKNOWN
    }
}
