package ru.elmevio.task.team

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.auth.exception.AuthErrorCode
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TeamBootstrapViewModel
    constructor(
        application: Application,
        private val repository: TeamRepository,
        private val taskRepository: TaskRepository,
    ) : AndroidViewModel(application) {
        private val _state = MutableStateFlow(TeamBootstrapUiState())
        val state: StateFlow<TeamBootstrapUiState> = _state.asStateFlow()
        // One slot of buffer lets an emit not suspend on a slow collector; with no collector the
        // event is not kept.
        private val _accountDeletedEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        val accountDeletedEvents: SharedFlow<Unit> = _accountDeletedEvents.asSharedFlow()
        private val preferences =
            application.getSharedPreferences(TEAM_STATE_PREFERENCES, Application.MODE_PRIVATE)
        private val refreshSignals = TeamRefreshSignalQueue()
        private val taskWriteAttempts = TaskWriteAttempts()
        private val completionPreferences =
            application.getSharedPreferences("completion_journal", Application.MODE_PRIVATE)
        private val completionJournal = CompletionJournal(
            read = { completionPreferences.getString("entries", null) },
            write = { completionPreferences.edit().putString("entries", it).commit() },
        )
        private var completionSending = false

        private var pollingJob: Job? = null
        private var realtimeJob: Job? = null
        private var realtimeScope: TeamRealtimeScope? = null
        private var nextTaskFeedbackId = 0L
        private var taskStateEpoch = 0L
        private var isForeground = false
        private var previousScreen: SupabaseTeamScreen = SupabaseTeamScreen.HOME
        // Used only to tell instances apart in log lines; identity hash codes are not guaranteed
        // unique.
        private val instanceId = System.identityHashCode(this)

        @Suppress("unused")
        constructor(application: Application) : this(
            application, SupabaseTeamRepository(), SupabaseTaskRepository()
        )

        init {
            _state.update {
                it.copy(completionEntries = completionJournal.entries)
            }
            viewModelScope.launch {
                // This runs for the whole ViewModel lifetime, foreground or not, starting
                // immediately and then every 30 s.
                while (isActive) {
                    processCompletions()
                    delay(30_000L)
                }
            }
            RealtimeTelemetry.debug("ViewModel created instance=$instanceId")
            viewModelScope.launch {
                // The loop has no isActive check and ends only when viewModelScope cancellation
                // reaches awaitSignal or delay.
                while (true) {
                    val trigger = refreshSignals.awaitSignal()
                    // Never drop a signal behind an already-running refresh.
                    while (_state.value.isBusy) delay(REFRESH_BUSY_RECHECK_MS)

                    RealtimeTelemetry.debug(
                        "refresh started instance=$instanceId trigger=$trigger " +
                            "userId=${currentUserIdForLog()} teamId=${currentTeamIdForLog()}"
                    )
                    // The reset must run before the load so that stale errors and the
                    // expired-session flag never survive into the new result.
                    beginAuthoritativeRefresh()
                    loadMembershipState(trigger)
                }
            }
        }

        fun refresh() {
            queueRefresh(TeamRefreshTrigger.MANUAL)
        }

        fun onForeground() {
            // Repeated foreground calls are ignored, so they never queue duplicate refreshes or
            // start a second polling job.
            if (isForeground) return
            isForeground = true
            RealtimeTelemetry.debug(
                "app foreground instance=$instanceId userId=${currentUserIdForLog()} teamId=${currentTeamIdForLog()}"
            )
            // Every foreground transition forces the authoritative path.
            queueRefresh(TeamRefreshTrigger.FOREGROUND)

            // Keep a slow refresh alive while a team session is active, with no timer work in background.
            pollingJob?.cancel()
            pollingJob = viewModelScope.launch {
                while (isActive) {
                    delay(FOREGROUND_FALLBACK_INTERVAL_MS)
                    // With no realtime scope, the job keeps ticking every 8000 ms but queues
                    // nothing.
                    if (TeamRefreshPolicy.realtimeScope(_state.value.membership) != null) {
                        queueRefresh(TeamRefreshTrigger.PERIODIC_FALLBACK)
                    }
                }
            }
        }

        fun onBackground() {
            // Mirrors the foreground guard: only a real transition cancels polling and realtime.
            if (!isForeground) return
            isForeground = false
            RealtimeTelemetry.debug(
                "app background instance=$instanceId userId=${currentUserIdForLog()} teamId=${currentTeamIdForLog()}"
            )
            pollingJob?.cancel()
            pollingJob = null
            stopRealtimeSubscription()
        }

        private fun queueRefresh(trigger: TeamRefreshTrigger) {
            RealtimeTelemetry.debug(
                "refresh queued instance=$instanceId trigger=$trigger " +
                    "userId=${currentUserIdForLog()} teamId=${currentTeamIdForLog()}"
            )
            refreshSignals.signal(trigger)
        }

        private fun beginAuthoritativeRefresh() {
            _state.update { current ->
                val preserveVisibleState =
                    TeamRefreshPolicy.preserveOnFailure(current.membership)
                current.copy(
                    membership =
                    if (preserveVisibleState) current.membership
                    else TeamMembershipState.Loading,
                    actionError = null,
                    actionErrorRetryable = false,
                    sessionExpired = false,
                    isBusy = if (preserveVisibleState) current.isBusy else true,
                )
            }
        }

        fun stopRealtimeSubscription() {
            RealtimeTelemetry.debug("subscription stop requested instance=$instanceId scope=$realtimeScope")
            // Null-safe, so this is a no-op on the job when no subscription is running.
            realtimeJob?.cancel()
            realtimeJob = null
            realtimeScope = null
            _state.update {
                it.copy(
                    realtimeState = realtimeStateAfter(TeamRealtimeTransition.STOP),
                )
            }
        }

        private companion object {
            const val DISMISSED_REQUEST_KEY = "dismissed_join_request_id"
            const val FOREGROUND_FALLBACK_INTERVAL_MS = 8000L
            const val INVITATION_BASE_URL = "https://app.taskly.example/invite/"
            const val LOG_TAG = "TasklySupabaseTeam"
            const val MAX_PHONE_LENGTH = 30
            const val MAX_PROFILE_NAME_LENGTH = 100
            const val MAX_TASK_TEXT_LENGTH = 500
            const val MAX_TEAM_NAME_LENGTH = 200
            const val REALTIME_RETRY_DELAY_MS = 1000L
            const val REFRESH_BUSY_RECHECK_MS = 100L
            const val RUSTORE_APP_URL = ""
            const val TEAM_STATE_PREFERENCES = "supabase_team_state"

            /**
             * Exactly 64 lowercase hex characters; uppercase is rejected.
             */
            val INVITATION_TOKEN_PATTERN = Regex("^[0-9a-f]{64}$")
            val SESSION_ERROR_CODES: Set<AuthErrorCode> = setOf(
                AuthErrorCode.SessionNotFound,
                AuthErrorCode.SessionExpired,
                AuthErrorCode.RefreshTokenNotFound,
                AuthErrorCode.RefreshTokenAlreadyUsed,
                AuthErrorCode.BadJwt,
                AuthErrorCode.NoAuthorization,
            )
        }

    }
