/*
 * Drives the team and task screens from one MutableStateFlow of TeamBootstrapUiState. Each action
 * either rewrites that state with copy or, on team creation and account deletion, replaces it
 * outright. Refreshes are queued as signals and drained by a loop started in init, which waits for
 * isBusy to clear before it reloads membership and tasks; foreground polling only adds signals.
 * Task writes pass through TaskWriteAttempts and a per-task NotificationWriteFence, while
 * completions from advanceTask first go into a persisted journal and are sent one entry at a time.
 * taskStateEpoch is bumped on navigation and writes, so a snapshot fetched before a bump is
 * discarded.
 */
package ru.elmevio.task.team

import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.auth.exception.AuthErrorCode
import io.github.jan.supabase.auth.exception.AuthRestException
import io.github.jan.supabase.auth.exception.AuthSessionMissingException
import io.github.jan.supabase.auth.exception.TokenExpiredException
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.postgrest.exception.PostgrestRestException
import java.io.IOException
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import ru.elmevio.task.model.CompanyProfile
import ru.elmevio.task.model.PlanningTimes
import ru.elmevio.task.model.PlanningTimesEditor
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskAccessMode
import ru.elmevio.task.model.TaskDueChoice
import ru.elmevio.task.model.TaskLifecycleProjection
import ru.elmevio.task.model.TaskLinkPolicy
import ru.elmevio.task.model.TaskPriority
import ru.elmevio.task.model.TaskRolePolicy
import ru.elmevio.task.model.TaskTextLimits
import ru.elmevio.task.model.TaskTimePolicy
import ru.elmevio.task.model.TaskWorkReport
import ru.elmevio.task.model.UserProfile
import ru.elmevio.task.notifications.NotificationWriteFence
import ru.elmevio.task.team.TeamMembershipState.ActiveMembership
import ru.elmevio.task.team.TeamMembershipState.NoAccessibleMembership
import ru.elmevio.task.team.TeamMembershipState.Rejected
import ru.elmevio.task.ui.TaskFieldResult
import ru.elmevio.task.ui.sectionTaskComparator
import ru.elmevio.task.ui.taskPresentationTab
import ru.elmevio.task.ui.taskSection
import ru.elmevio.task.viewmodel.ActionFeedback
import ru.elmevio.task.viewmodel.TaskPermissions
import ru.elmevio.task.viewmodel.TaskTab
import ru.elmevio.task.viewmodel.calculateTaskPermissions

/**
 * Holds the team bootstrap screen state. Every role change is checked by TeamRoleManagementPolicy
 * before any repository call is made.
 * This ViewModel holds the team screen state. It turns failed team actions into a user-facing
 * message and, for some error codes, a reload.
 * AndroidViewModel keeps the Application, so no Activity context outlives rotation.
 */
class TeamBootstrapViewModel
    /**
     * Both repositories are injected here and kept internal, so module code that is handed this
     * view model can reach them. The Application goes to AndroidViewModel and is also used to open
     * the two SharedPreferences files below.
     */
    constructor(
        application: Application,
        internal val repository: TeamRepository,
        internal val taskRepository: TaskRepository,
    ) : AndroidViewModel(application) {
        // Single source of UI state; every writer uses update or assigns a whole new value. It is
        // internal rather than private, so module code that receives this view model, such as the
        // role actions and the realtime collector built below, can read and write it.
        internal val _state = MutableStateFlow(TeamBootstrapUiState())
        val state: StateFlow<TeamBootstrapUiState> = _state.asStateFlow()
        // With no replay, a collector that subscribes after deleteAccount emits never sees the
        // event, and with no subscriber at all the emission is dropped. The one-slot buffer lets
        // emit return while an existing collector is still handling the previous value.
        private val _accountDeletedEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        val accountDeletedEvents: SharedFlow<Unit> = _accountDeletedEvents.asSharedFlow()
        // Holds only the dismissed join request id. deleteAccount clears the whole file, and
        // normalizeLoadedState reads the id on every load.
        private val preferences =
            application.getSharedPreferences(TEAM_STATE_PREFERENCES, Application.MODE_PRIVATE)
        // Refresh requests are signalled here and consumed by the loop in init; queueRefresh is
        // the only producer in this class.
        private val refreshSignals = TeamRefreshSignalQueue()
        // Keeps the task write in flight. While its pending value is non-null,
        // offerPendingTaskRetry blocks new writes and retryTaskWrite resends that same attempt.
        // Failure handling also uses it to tell a definitive outcome from an unknown one.
        private val taskWriteAttempts = TaskWriteAttempts()
        private val completionPreferences =
            application.getSharedPreferences("completion_journal", Application.MODE_PRIVATE)
        // Completions are persisted as one string under the entries key. The write uses commit,
        // which writes synchronously and returns a success flag instead of deferring like apply.
        // The callers of begin and reverse wrap them in try blocks. Entries survive process death
        // and are copied into state in init.
        private val completionJournal = CompletionJournal(
            read = { completionPreferences.getString("entries", null) },
            write = { completionPreferences.edit().putString("entries", it).commit() },
        )
        // Set while one journal entry is being sent and cleared in the finally block of that send,
        // so processCompletions never has two entries in flight at once.
        private var completionSending = false

        // The foreground polling loop. It is cancelled in onBackground, in onCleared, on account
        // deletion and before a new one starts, so at most one runs.
        private var pollingJob: Job? = null
        // The running subscription and the scope it was started for. ensureRealtimeSubscription
        // compares both to avoid resubscribing, and stopRealtimeSubscription clears both together.
        private var realtimeJob: Job? = null
        private var realtimeScope: TeamRealtimeScope? = null
        // Increases by one for each ActionFeedback, so consumeTaskFeedback can clear exactly the
        // feedback the UI showed and leave a newer one with the same text in place.
        internal var nextTaskFeedbackId = 0L
        // Generation counter for task state. Navigation, completed loads and task actions bump it;
        // loads, searches and task actions record it when they start and drop their result if it
        // has moved. For example, a load that starts at 4 while showMemberTasks bumps the counter
        // to 5 discards its tasks and queues itself again.
        internal var taskStateEpoch = 0L
        // Makes onForeground and onBackground idempotent, and decides whether a finished load
        // starts the realtime subscription.
        private var isForeground = false
        // The screen to return to from help and settings. navigateBack passes it to
        // TeamNavigationPolicy and then resets it to HOME.
        private var previousScreen: SupabaseTeamScreen = SupabaseTeamScreen.HOME
        // Identity hash used only to tell instances apart in telemetry; it is not guaranteed to be
        // unique.
        internal val instanceId = System.identityHashCode(this)

        // Builds the Supabase repositories when the view model is created with only an
        // Application. The default AndroidViewModel factory reaches this constructor by reflection
        // rather than by a direct call.
        @Suppress("unused")
        constructor(application: Application) : this(
            application, SupabaseTeamRepository(), SupabaseTaskRepository()
        )

        init {
            // Shows journal entries left from an earlier run before any refresh finishes.
            _state.update {
                it.copy(completionEntries = completionJournal.entries)
            }
            // Retries unsettled completions every 30 seconds for the life of viewModelScope. The
            // first pass runs immediately. Each pass returns early when a send is already running
            // or there is no active membership.
            viewModelScope.launch {
                while (isActive) {
                    processCompletions()
                    delay(30_000L)
                }
            }
            RealtimeTelemetry.debug("ViewModel created instance=$instanceId")
            // Consumes refresh signals one at a time. Each iteration awaits loadMembershipState
            // before taking the next signal, so the loop never overlaps its own loads.
            viewModelScope.launch {
                while (true) {
                    val trigger = refreshSignals.awaitSignal()
                    // Never drop a signal behind an already-running refresh.
                    while (_state.value.isBusy) delay(REFRESH_BUSY_RECHECK_MS)

                    RealtimeTelemetry.debug(
                        "refresh started instance=$instanceId trigger=$trigger " +
                            "userId=${currentUserIdForLog()} teamId=${currentTeamIdForLog()}"
                    )
                    // beginAuthoritativeRefresh may set isBusy, which blocks user actions until
                    // loadMembershipState clears it in its success or failure branch.
                    beginAuthoritativeRefresh()
                    loadMembershipState(trigger)
                }
            }
        }

        fun refresh() {
            // A manual refresh only queues a signal; the load itself runs in the loop from init
            // once nothing is busy.
            queueRefresh(TeamRefreshTrigger.MANUAL)
        }

        fun onForeground() {
            // A second call while already in the foreground does nothing, so repeated lifecycle
            // callbacks neither queue duplicate refreshes nor restart polling.
            if (isForeground) return
            isForeground = true
            RealtimeTelemetry.debug(
                "app foreground instance=$instanceId userId=${currentUserIdForLog()} teamId=${currentTeamIdForLog()}"
            )
            // Every foreground transition forces the authoritative path.
            queueRefresh(TeamRefreshTrigger.FOREGROUND)

            // Keep a slow refresh alive while a team session is active, with no timer work in background.
            pollingJob?.cancel()
            // Polls every FOREGROUND_FALLBACK_INTERVAL_MS, which is 8000 ms. It queues a refresh
            // only while TeamRefreshPolicy.realtimeScope returns a scope for the current
            // membership; for any other membership the loop just keeps waiting. The loop ends when
            // onBackground, onCleared or account deletion cancels it.
            pollingJob = viewModelScope.launch {
                while (isActive) {
                    delay(FOREGROUND_FALLBACK_INTERVAL_MS)
                    if (TeamRefreshPolicy.realtimeScope(_state.value.membership) != null) {
                        queueRefresh(TeamRefreshTrigger.PERIODIC_FALLBACK)
                    }
                }
            }
        }

        fun onBackground() {
            // Stops only polling and realtime; the refresh loop and the completion loop from init
            // keep running in viewModelScope.
            if (!isForeground) return
            isForeground = false
            RealtimeTelemetry.debug(
                "app background instance=$instanceId userId=${currentUserIdForLog()} teamId=${currentTeamIdForLog()}"
            )
            pollingJob?.cancel()
            pollingJob = null
            stopRealtimeSubscription()
        }

        internal fun queueRefresh(trigger: TeamRefreshTrigger) {
            RealtimeTelemetry.debug(
                "refresh queued instance=$instanceId trigger=$trigger " +
                    "userId=${currentUserIdForLog()} teamId=${currentTeamIdForLog()}"
            )
            // The trigger travels with the signal and shows up again in the refresh log lines.
            refreshSignals.signal(trigger)
        }

        private fun beginAuthoritativeRefresh() {
            // When TeamRefreshPolicy.preserveOnFailure says the visible membership should stay,
            // the screen keeps its content and its isBusy flag during the reload. Otherwise it
            // switches to Loading and sets isBusy, which makes most actions return early until the
            // load finishes.
            _state.update { current ->
                val preserveVisibleState =
                    TeamRefreshPolicy.preserveOnFailure(current.membership)
                current.copy(
                    membership =
                    if (preserveVisibleState) current.membership
                    else TeamMembershipState.Loading,
                    isBusy = if (preserveVisibleState) current.isBusy else true,
                )
            }
        }

        fun stopRealtimeSubscription() {
            RealtimeTelemetry.debug("subscription stop requested instance=$instanceId scope=$realtimeScope")
            // Cancelling the job also ends its retryWhen loop. Clearing the scope makes the next
            // ensureRealtimeSubscription start a new subscription, even for the same scope.
            realtimeJob?.cancel()
            realtimeJob = null
            realtimeScope = null
            _state.update {
                it.copy(
                    realtimeState = realtimeStateAfter(TeamRealtimeTransition.STOP),
                )
            }
        }


    internal fun ensureRealtimeSubscription(scope: TeamRealtimeScope?) {
        // A null scope means the membership has nothing to subscribe to, so any existing
        // subscription is stopped.
        if (scope == null) {
            stopRealtimeSubscription()
            return
        }
        // Keep an already running subscription for the same scope.
        if (realtimeScope == scope && realtimeJob?.isActive == true) return
        // A different scope, or a finished job for the same scope, replaces the old subscription,
        // and from here the state shows CONNECTING.
        realtimeJob?.cancel()
        realtimeScope = scope
        RealtimeTelemetry.debug(
            "subscription creating instance=$instanceId scope=$scope userId=${currentUserIdForLog()} teamId=${currentTeamIdForLog()}"
        )
        _state.update { it.copy(realtimeState = realtimeStateAfter(TeamRealtimeTransition.START)) }
        // Failures of membershipChanges go to retryRealtimeSubscription together with the scope
        // and the attempt count, and that function decides whether the flow is collected again.
        // Events go to TeamRealtimeEventCollector, which receives this view model.
        realtimeJob = viewModelScope.launch {
            repository.membershipChanges(scope)
                .retryWhen { cause, attempt -> retryRealtimeSubscription(scope, cause, attempt) }
                .collect(TeamRealtimeEventCollector(this@TeamBootstrapViewModel))
        }
    }

    fun updateTeamName(value: String) {
        // Input over the limit is ignored, not truncated: a 201-character paste leaves the
        // previous name in place. Each accepted edit clears any visible message.
        if (value.length <= MAX_TEAM_NAME_LENGTH) {
            _state.update { it.copy(teamName = value, message = null) }
        }
    }

    fun updateAccountSurname(value: String) {
        // Same rule as the team name, with the 100-character profile name limit; the text is
        // stored raw and trimmed only when the profile is saved.
        if (value.length <= MAX_PROFILE_NAME_LENGTH) {
            _state.update { it.copy(accountSurname = value, message = null) }
        }
    }

    fun updateAccountPhone(value: String) {
        // Limit of 30 characters; the phone is stored raw here and trimmed by
        // normalizeProfileDraft on save.
        if (value.length <= MAX_PHONE_LENGTH) {
            _state.update { it.copy(accountPhone = value, message = null) }
        }
    }

    fun updateAccountBirthday(value: Date?) {
        _state.update { it.copy(accountBirthday = value, message = null) }
    }

    fun createTeam() {
        // Validation failures go through showMessage, which also clears isBusy. The length check
        // uses the trimmed name, so surrounding spaces do not count.
        if (_state.value.isBusy) return
        val name = _state.value.teamName.trim()
        if (name.isEmpty()) {
            showMessage("Введите название команды.")
            return
        }
        if (name.length > MAX_TEAM_NAME_LENGTH) {
            showMessage("Название команды должно быть не длиннее 200 символов.")
            return
        }
        _state.update { it.copy(isBusy = true, message = null) }
        viewModelScope.launch {
            // runCatching is inline, so return@launch inside it leaves the coroutine without
            // reaching fold; only exceptions reach handleCreateTeamFailure.
            runCatching {
                repository.createTeam(name)
                // Creation alone is not taken as success. The membership is reloaded and must be
                // an active one that includes ADMIN; otherwise the whole state is replaced by
                // LoadFailed, which drops drafts and the current screen.
                val completedMembership = repository.loadCurrentMembershipState()
                if (completedMembership !is TeamMembershipState.ActiveMembership || TeamRole.ADMIN !in completedMembership.roles) {
                    _state.value = TeamBootstrapUiState(
                        membership = TeamMembershipState.LoadFailed("Команда создана, но роль администратора не подтверждена. Обновите состояние."),
                    )
                    return@launch
                }
                // Success also replaces the whole state instead of copying it, so earlier drafts
                // and messages are gone. Realtime starts immediately for the new membership.
                _state.value = TeamBootstrapUiState(
                    membership = completedMembership,
                    message = "Команда создана.",
                    screen = SupabaseTeamScreen.TASKS,
                )
                ensureRealtimeSubscription(TeamRefreshPolicy.realtimeScope(completedMembership))
            }.fold(onSuccess = {}, onFailure = { handleCreateTeamFailure(it) })
        }
    }

    fun showCreateTeamForm() {
        // The create form and the join boundary are mutually exclusive; opening one hides the
        // other.
        _state.update { it.copy(createFormVisible = true, joinBoundaryVisible = false, message = null) }
    }

    fun hideCreateTeamForm() {
        // Closing the form also discards the typed name.
        _state.update { it.copy(createFormVisible = false, teamName = "", message = null) }
    }

    fun showJoinBoundary() {
        _state.update { it.copy(createFormVisible = false, joinBoundaryVisible = true, message = null) }
    }

    fun hideJoinBoundary() {
        _state.update { it.copy(joinBoundaryVisible = false, message = null) }
    }

    fun showTeamSettings() {
        // Only an administrator of the active membership can open team settings. The name field
        // starts from the current team name, and previousScreen lets back return to the screen the
        // settings were opened from.
        val membership = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        if (TeamRole.ADMIN !in membership.roles) return
        previousScreen = _state.value.screen
        _state.update {
            it.copy(
                screen = SupabaseTeamScreen.TEAM_SETTINGS,
                teamName = membership.team.name,
                message = null,
            )
        }
    }

    fun showAccountSettings() {
        val membership = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        // Returns without navigating when the current user is not in the member list. The birthday
        // arrives as a string and becomes null when it does not parse as an ISO date.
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
        // Planning times are fetched only when none are loaded for this user; after a user switch
        // the owner id differs, so they are fetched again.
        if (_state.value.planningTimesOwnerId == membership.currentUserId && _state.value.planningTimes.saved != null) return
        loadPlanningTimes()
    }

    fun editPlanningTimes(value: PlanningTimes) {
        // Only the draft inside the editor changes; nothing is sent until savePlanningTimes.
        _state.update { current ->
            current.copy(planningTimes = current.planningTimes.edit(value))
        }
    }

    fun loadPlanningTimes() {
        val uid = (_state.value.membership as? TeamMembershipState.ActiveMembership)?.currentUserId ?: return
        val current = _state.value
        // A load or an unsent submission already in progress for the same user takes precedence,
        // so this call is dropped.
        if (current.planningTimesOwnerId == uid && (current.planningTimes.busy || current.planningTimes.pending != null)) return
        // The existing editor is reused for the same user, so an unsaved draft survives. For a
        // different user a fresh PlanningTimesEditor replaces it.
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
                // On the JVM, coroutine cancellation throws
                // java.util.concurrent.CancellationException. Rethrowing it here keeps
                // cancellation working instead of turning it into a load error.
                if (error is CancellationException) throw error
                updatePlanningTimesFor(uid) { editor ->
                    editor.failed(
                        "Не удалось загрузить личное время. Повторите загрузку.",
                        definitive = true
                    )
                }
            } finally {
                // busy is cleared in the finally block for every outcome, after the loaded or
                // failed result has been applied.
                updatePlanningTimesFor(uid) { editor -> editor.copy(busy = false) }
            }
        }
    }

    fun savePlanningTimes() {
        val uid = (_state.value.membership as? TeamMembershipState.ActiveMembership)?.currentUserId ?: return
        val current = _state.value
        // Saving needs values already loaded for this same user and no request in progress.
        // submitting() returns the editor with the draft moved into pending; without a pending
        // value there is nothing to send.
        if (current.planningTimesOwnerId != uid || current.planningTimes.busy || current.planningTimes.saved == null) return
        val submitting = current.planningTimes.submitting()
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
                // A non-RPC failure leaves the outcome unknown, so definitive is false and
                // the same submission should be retried.
                val isRpcFailure = error is TeamRpcException
                // A version conflict gets its own text. Any other RPC rejection and any non-RPC
                // failure get the text chosen by isRpcFailure, in both remaining branches.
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
                // definitive follows isRpcFailure: a server rejection ends the submission, while
                // an unknown outcome keeps it so it can be sent again.
                updatePlanningTimesFor(uid) { editor ->
                    editor.failed(message, definitive = isRpcFailure)
                }
            } finally {
                updatePlanningTimesFor(uid) { editor -> editor.copy(busy = false) }
            }
        }
    }

    // Routes every asynchronous result through updateCreationPlanningTimes together with the uid
    // captured at request time, so the helper can tie the change to that user.
    private fun updatePlanningTimesFor(uid: String, update: (PlanningTimesEditor) -> PlanningTimesEditor) {
        _state.update { value -> updateCreationPlanningTimes(value, uid, update) }
    }

    fun saveTeamName() {
        // Requires an idle screen and an administrator. normalizeTeamName rejects blank names and
        // names over 200 characters after trimming.
        if (_state.value.isBusy) return
        val membership = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        if (TeamRole.ADMIN !in membership.roles) return
        val normalized = normalizeTeamName(_state.value.teamName) ?: run {
            showMessage("Введите название команды длиной от 1 до 200 символов.")
            return
        }
        _state.update { it.copy(isBusy = true, message = null) }
        viewModelScope.launch {
            try {
                repository.renameTeam(normalized)
                // refreshAfterAction reloads membership and tasks, clears isBusy and shows the
                // success text. If that reload itself fails, the catch below handles it as well.
                refreshAfterAction("Название команды сохранено.")
            } catch (throwable: Throwable) {
                handleTeamActionFailure("Rename team", throwable)
            }
        }
    }

    fun saveAccountProfile() {
        if (_state.value.isBusy) {
            return
        }
        val value = _state.value
        // normalizeProfileDraft trims both fields and rejects an empty surname; an empty phone is
        // allowed.
        val draft = normalizeProfileDraft(value.accountSurname, value.accountPhone, value.accountBirthday)
        if (draft == null) {
            showMessage("Проверьте ФИО или Никнейм и телефон.")
            return
        }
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
                // AccountDeletionClientPolicy decides which cleanup runs after the server confirms
                // the deletion. Each effect is applied on its own, in a fixed order: stop timers
                // and realtime, wipe local state, then signal the login screen.
                val effects = AccountDeletionClientPolicy.afterRpcSuccess()
                if (effects.stopRealtime) {
                    pollingJob?.cancel()
                    pollingJob = null
                    isForeground = false
                    stopRealtimeSubscription()
                }
                if (effects.clearTeamAndTaskState) {
                    // apply writes the preferences asynchronously. The in-memory state is replaced
                    // right after with a fresh SessionRequired state, discarding everything else.
                    preferences.edit().clear().apply()
                    _state.value = TeamBootstrapUiState(membership = TeamMembershipState.SessionRequired)
                }
                if (effects.showLogin) {
                    _accountDeletedEvents.emit(Unit)
                }
            } catch (e: Throwable) {
                if (e is CancellationException) {
                    throw e
                }
                // RPC failures log only their business code; other failures log the category and
                // the exception class. The error goes into accountDeletionError rather than
                // message, so it can be dismissed separately.
                val rpcError = e as? TeamRpcException
                if (rpcError != null) {
                    Log.w(TAG, "Delete account failed: code=${rpcError.businessCode.wireValue}")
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
        previousScreen = _state.value.screen
        _state.update { it.copy(message = null, screen = SupabaseTeamScreen.HELP) }
    }

    fun navigateHome() {
        // Does nothing without an active membership or when the user's own task list is already
        // shown; otherwise it opens that list through showMemberTasks.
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
        // Bumping the epoch makes any task load or action that started before this point discard
        // its result instead of overwriting the home screen state.
        taskStateEpoch += 1L
        _state.update {
            it.copy(
                message = null,
                screen = SupabaseTeamScreen.HOME,
                selectedTaskMemberId = null,
                expandedTaskId = null,
            )
        }
        previousScreen = SupabaseTeamScreen.HOME
    }

    fun navigateBack() {
        // Help and settings screens go to the destination TeamNavigationPolicy picks from the
        // current and previous screen, and previousScreen then resets to HOME. From HOME or TASKS,
        // back always leads to the user's own tasks. For example, HELP opened from TASKS passes
        // TASKS as the previous screen.
        val screen = TeamNavigationPolicy.backDestination(_state.value.screen, previousScreen)
        if (_state.value.screen != SupabaseTeamScreen.HOME && _state.value.screen != SupabaseTeamScreen.TASKS) {
            _state.update {
                it.copy(message = null, screen = screen)
            }
            previousScreen = SupabaseTeamScreen.HOME
            return
        }
        navigateHome()
    }

    fun showMemberTasks(memberId: String) {
        val membership = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        // Only active, non-deleted members can be opened.
        if (membership.members.none { it.id == memberId && it.isActive && it.deletedAt == null }) {
            return
        }
        // Back from a member's task list leads home. The epoch bump invalidates loads for the
        // previous member. The queued refresh then loads tasks for the new one, because
        // projectionMember reads selectedTaskMemberId.
        previousScreen = SupabaseTeamScreen.HOME
        taskStateEpoch += 1L
        _state.update { selectTaskMember(it, memberId, true) }
        queueRefresh(TeamRefreshTrigger.MANUAL)
    }

    fun switchTaskMember(memberId: String) {
        val membership = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        if (membership.members.none { it.id == memberId && it.isActive && it.deletedAt == null }) {
            return
        }
        // Same as showMemberTasks, except that previousScreen is left unchanged and
        // selectTaskMember receives false.
        taskStateEpoch += 1L
        _state.update { selectTaskMember(it, memberId, false) }
        queueRefresh(TeamRefreshTrigger.MANUAL)
    }

    fun selectTaskTab(tab: TaskTab) {
        // The tab passes through taskPresentationTab before it is stored, and any expanded task
        // collapses.
        taskStateEpoch += 1L
        _state.update {
            it.copy(
                message = null,
                taskTab = taskPresentationTab(tab),
                expandedTaskId = null,
            )
        }
    }

    fun updateNewTaskText(value: String) {
        // editCreationDraft applies the change to the creation draft; each edit clears the
        // message.
        _state.update { state ->
            editCreationDraft(state) { it.copy(message = null, newTaskText = value) }
        }
    }

    fun selectNewTaskPriority(priority: TaskPriority) {
        _state.update { state ->
            editCreationDraft(state) { it.copy(message = null, newTaskPriority = priority) }
        }
    }

    fun selectNewTaskPrivacy(isPrivate: Boolean) {
        _state.update { state ->
            editCreationDraft(state) {
                val active = it.membership as? TeamMembershipState.ActiveMembership
                // The mode follows privacy and the assignee, who defaults to the current user. Not
                // private gives WORK, private for oneself gives PERSONAL, and private for someone
                // else gives PRIVATE. For example, assignee u2 while u1 is signed in, with privacy
                // on, gives PRIVATE. Any delegated privacy choice is reset.
                it.copy(
                    newTaskIsPrivate = isPrivate,
                    newTaskDelegatedPrivate = null,
                    newTaskMode = if (!isPrivate) TaskAccessMode.WORK
                    else if ((it.newTaskAssigneeId ?: active?.currentUserId) == active?.currentUserId)
                        TaskAccessMode.PERSONAL else TaskAccessMode.PRIVATE
                )
            }
        }
    }

    fun toggleTaskExpanded(taskId: String) {
        // Only one task is expanded at a time; tapping the expanded task collapses it.
        _state.update { state -> state.copy(expandedTaskId = if (state.expandedTaskId == taskId) null else taskId) }
    }

    fun toggleTaskProfile() {
        _state.update { it.copy(isTaskProfileExpanded = !it.isTaskProfileExpanded) }
    }

    fun consumeTaskFeedback(id: Long) {
        _state.update {
            // Clears only when the id matches, so acknowledging an older feedback never hides a
            // newer one.
            if (it.taskFeedback?.id == id) {
                it.copy(taskFeedback = null)
            } else {
                it
            }
        }
    }

    fun consumeTaskReveal(taskId: String) {
        _state.update {
            // Same id check as for task feedback: the reveal request is cleared only for the task
            // that was revealed.
            if (it.taskRevealRequestId == taskId) it.copy(taskRevealRequestId = null) else it
        }
    }

    fun taskPermissions(task: Task): TaskPermissions {
        val active = _state.value.membership as? TeamMembershipState.ActiveMembership
        // Permissions are computed locally from the membership's members and team. Without an
        // active membership the profiles are null and the list is empty, and
        // calculateTaskPermissions decides from that.
        return calculateTaskPermissions(
            task,
            active?.currentUserProfile(),
            active?.companyProfile(),
            active?.userProfiles().orEmpty()
        )
    }

    fun createTask() {
        if (_state.value.isBusy) return
        // A pending earlier write comes first: the user is prompted to retry it, and no new task
        // is created.
        if (offerPendingTaskRetry()) return
        val active = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        // captureCreationDefault updates the draft before validation, and the checks below read
        // the updated snapshot.
        _state.update { captureCreationDefault(it) }
        val state = _state.value
        // Reviewers are checked against the assignee, or against the current user when no assignee
        // is set, before anything else about the task.
        TaskRolePolicy.reviewersError(state.newTaskAssigneeId ?: active.currentUserId, state.newTaskAuthorizerIds)?.let {
            showMessage(it)
            return
        }
        // Creating a task for someone else needs an access choice. If neither newTaskMode nor
        // newTaskDelegatedPrivate is set, planning times are loaded and the user is asked to try
        // again, rather than a default being picked.
        val createsPlanningTask = (state.newTaskAssigneeId ?: active.currentUserId) != active.currentUserId
        if (createsPlanningTask && state.newTaskMode == null && state.newTaskDelegatedPrivate == null) {
            loadPlanningTimes()
            showMessage("Загружаем личное предпочтение доступа. Повторите создание после загрузки или выберите доступ явно.")
            return
        }
        // Both the raw and the normalized text must fit MAX_TASK_TEXT_LENGTH, because
        // normalizeTaskText can change the length. Blank input trims to empty and is rejected.
        val text = normalizeTaskText(_state.value.newTaskText)
        if (text.isEmpty() || !TaskTextLimits.within(state.newTaskText, MAX_TASK_TEXT_LENGTH) || !TaskTextLimits.within(text, MAX_TASK_TEXT_LENGTH)) {
            showMessage("Введите текст задачи длиной от 1 до 500 символов.")
            return
        }
        // beginCreationAttempt builds the attempt from the draft together with taskWriteAttempts,
        // and executeTaskAttempt sends it.
        executeTaskAttempt(beginCreationAttempt(state, taskWriteAttempts))
    }

    fun advanceTask(taskId: String) {
        val task = _state.value.tasks.find { it.id == taskId } ?: return
        val active = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        // findLast takes the last journal entry that matches this user, team and task.
        val entry = completionJournal.entries.findLast {
            it.owner == active.currentUserId && it.team == active.team.id && it.taskId == taskId
        }
        // A submit or accept the task has not moved past yet is undone instead of advancing again.
        if (entry != null && entry.action in setOf("submit", "accept") && !entry.desiredReverse &&
            (task.version <= (entry.confirmedVersion ?: entry.version) ||
                task.myCompletionCommandId == entry.commandId)
        ) {
            // The undo case applies while the task still shows the entry's version or reports the
            // entry's command as its completion. An entry queued at version 7 with no confirmed
            // version, on a task still at 7, is reversed. Once the task is at 9, past a confirmed
            // 8 under another command, advancing proceeds normally. Without reverse rights only an
            // error is shown.
            if (!entry.canReverse) {
                completionError("Нет прав вернуть задачу")
                return
            }
            try {
                // Entries are copied into state and sending resumes only when reverse returns
                // true. An exception from the journal shows a save error.
                if (completionJournal.reverse(entry.commandId)) {
                    _state.update { it.copy(completionEntries = completionJournal.entries) }
                    processCompletions()
                }
            } catch (e: Exception) {
                completionError("Не сохранено: повторите действие")
            }
            return
        }
        // The next three checks wait for the journal to catch up: an unsettled entry, a reverse
        // version the task has not reached, or a reopen the task does not yet reflect. For a
        // reopen confirmed at version 12, a task still at 11 is refused.
        if (entry != null && !entry.settled) {
            completionError("Действие ещё не завершено")
            return
        }
        if (entry?.reverseVersion != null && task.version < entry.reverseVersion) {
            completionError("Действие ещё не завершено")
            return
        }
        if (entry?.action == "reopen" && task.version < entry.confirmedVersion ?: entry.version) {
            completionError("Действие ещё не завершено")
            return
        }
        val permissions = taskPermissions(task)
        // The action follows the task status and the local permissions. Any other combination,
        // including an unknown status, shows a no-rights error.
        val (action, payload) = when {
            task.status == "active" && permissions.canCompleteActive -> "submit" to buildJsonObject {}
            task.status == "pending_acceptance" && permissions.canAccept -> "accept" to buildJsonObject {}
            task.status == "completed" && permissions.canReturn -> "reopen" to buildJsonObject {}
            else -> {
                completionError("Нет прав завершить задачу")
                return
            }
        }
        beginCompletion(task, action, payload)
    }

    private fun beginCompletion(task: Task, action: String, payload: JsonObject) {
        val active = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        // Journal completions and task writes exclude each other: a busy screen or a pending
        // attempt blocks a new completion.
        if (_state.value.isBusy || taskWriteAttempts.pending != null) {
            completionError("Сначала завершите предыдущее действие")
            return
        }
        // With time tracking on, a submit without days opens the time dialog with the action
        // circle_submit. submitTaskTime later calls back here with days and minutes in the
        // payload.
        if (
            action == "submit" &&
            active.team.timeTrackingEnabled &&
            "days" !in payload
        ) {
            _state.update { it.copy(completionRequestTaskId = task.id, completionRequestAction = "circle_submit") }
            return
        }
        // A fresh random command id identifies this completion both in the journal and in the
        // fence. When acquire refuses, nothing is journaled.
        val commandId = java.util.UUID.randomUUID().toString()
        if (
            !NotificationWriteFence.acquire(
                task.id,
                commandId,
            )
        ) {
            completionError("Сначала завершите предыдущее действие")
            return
        }

        val clock = Clock.systemUTC()
        val timezoneId = active.team.timezoneName
        val ownerId = _state.value.selectedTaskMemberId ?: active.currentUserId
        val privateScope = ownerId == active.currentUserId
        // The task's section and its neighbours use the same clock, zone and comparator for every
        // task, so the saved beforeId and afterId follow the on-screen order. For tasks A, B, C in
        // one section, completing B stores A before and C after; for A the before id is null.
        val section = taskSection(
            task,
            ownScreen = privateScope,
            zone = timezoneId,
            clock = clock,
        )
        val visibleSection = _state.value.tasks
            .filter {
                taskSection(
                    it,
                    ownScreen = privateScope,
                    zone = timezoneId,
                    clock = clock,
                ) == section
            }
            .sortedWith(
                sectionTaskComparator(
                    ownScreen = privateScope,
                    zone = timezoneId,
                    clock = clock,
                ),
            )
        val index = visibleSection.indexOfFirst { it.id == task.id }
        // The status the task is expected to reach. Reopen gives active and accept gives
        // completed. Submit gives completed only when the creator, the assignee and the effective
        // approver are one person, and pending_acceptance otherwise.
        val nextTaskState = when (action) {
            "reopen" -> "active"
            "accept" -> "completed"
            else -> if (task.creatorId == task.assigneeId && task.effectiveApproverId == task.assigneeId) {
                "completed"
            } else {
                "pending_acceptance"
            }
        }
        // The anchor day is today's date in the team's timezone, not in the device's timezone.
        val today = LocalDate.now(ZoneId.of(timezoneId)).toString()
        val entry = CompletionEntry(
            owner = active.currentUserId,
            team = active.team.id,
            taskId = task.id,
            commandId = commandId,
            version = task.version,
            action = action,
            payload = payload,
            section = section.name,
            beforeId = visibleSection.getOrNull(index - 1)?.id,
            afterId = visibleSection.getOrNull(index + 1)?.id,
            resultStatus = nextTaskState,
            canReverse = task.actionRights?.canReverseCompletion == true,
            viewMember = ownerId,
            anchorDay = today,
            orderSnapshot = true,
            originalMovedAt = task.myPlan?.movedAt?.time,
            originalControlAt = task.myPlan?.controlAt?.time,
            // New entries are ordered after every entry already in the journal.
            actionOrder = (completionJournal.entries.maxOfOrNull { it.actionOrder } ?: 0L) + 1,
        )
        // If the journal cannot save the entry, the fence taken above is released so the task is
        // not left locked.
        try {
            completionJournal.begin(entry)
        } catch (_: Exception) {
            NotificationWriteFence.release(task.id, commandId)
            completionError("Не сохранено: повторите действие")
            return
        }
        _state.update { it.copy(completionEntries = completionJournal.entries, completionRequestTaskId = null) }
        processCompletions()
    }

    private fun processCompletions() {
        // Only one entry is sent at a time. An entry left unsettled is picked up again by the
        // 30-second loop or after the next confirmed send.
        if (completionSending) return
        val active = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        // firstOrNull sends entries in journal order and only those of the current user and team;
        // entries of another account stay in the journal untouched.
        val entry = completionJournal.entries.firstOrNull {
            !it.settled && it.owner == active.currentUserId && it.team == active.team.id
        } ?: return
        // attempt() turns the entry into the TaskWriteAttempt to send, and the fence is taken with
        // that attempt's command id. If the fence refuses, this pass ends without sending.
        val attempt = entry.attempt()
        if (
            !NotificationWriteFence.acquire(
                entry.taskId,
                attempt.commandId,
            )
        ) return
        completionSending = true
        viewModelScope.launch {
            var sent = false
            try {
                // The entry is marked dispatched before the request, so a later failure can tell
                // that the write may already have reached the server.
                completionJournal.markDispatched(attempt.commandId)
                val result = taskRepository.executeWrite(attempt)
                // On success the journal records the confirmed version and sent lets the chain
                // continue. State is touched only if the same user and team are still active.
                completionJournal.confirmed(attempt.commandId, result.version); sent = true
                NotificationWriteFence.release(
                    entry.taskId,
                    attempt.commandId,
                )
                if (matchesWriteScope(attempt)) {
                    taskStateEpoch++
                    _state.update { it.copy(completionEntries = completionJournal.entries) }
                    queueRefresh(TeamRefreshTrigger.MANUAL)
                }
            } catch (cause: Throwable) {
                if (cause is CancellationException) throw cause
                val code = (cause as? PostgrestRestException)?.code
                // A write that was already dispatched may come back as not allowed or not found;
                // such an entry is not rejected, the list is refreshed instead.
                val unprovedReverse = if (entry.reverseCommandId == null) entry.dispatched else entry.reverseDispatched
                val alreadyGone = unprovedReverse &&
                    (cause as? TeamRpcException)?.businessCode in setOf(
                        TeamBusinessErrorCode.NOT_ALLOWED,
                        TeamBusinessErrorCode.TASK_NOT_FOUND,
                    )
                // An entry is rejected only when taskWriteIsDefinitive says so, the response is
                // not PGRST301 or PGRST302, and it is not the already-gone case. Anything else
                // leaves the entry unsettled, with no state change, so it is sent again on a later
                // pass.
                if (code !in setOf("PGRST301", "PGRST302") && !alreadyGone && taskWriteIsDefinitive(cause is TeamRpcException, code)) {
                    completionJournal.reject(attempt.commandId)
                    NotificationWriteFence.release(
                        entry.taskId,
                        attempt.commandId,
                    )
                    if (matchesWriteScope(attempt)) {
                        _state.update { it.copy(completionEntries = completionJournal.entries) }
                        // NOT_ALLOWED is reported as missing rights; every other definitive
                        // rejection is reported as the task having changed.
                        completionError(
                            if ((cause as? TeamRpcException)?.businessCode ==
                                TeamBusinessErrorCode.NOT_ALLOWED
                            ) {
                                "Не выполнено: нет прав"
                            } else {
                                "Не выполнено: задача изменилась"
                            },
                        )
                        queueRefresh(TeamRefreshTrigger.MANUAL)
                    }
                }
                if (alreadyGone && matchesWriteScope(attempt)) {
                    queueRefresh(TeamRefreshTrigger.MANUAL)
                }
            } finally {
                completionSending = false
            }
            // After a confirmed write, continue with the next queued completion.
            if (sent) processCompletions()
        }
    }

    private fun completionError(message: String) {
        // The id is pre-incremented, so the first feedback gets 1 and every later one gets a
        // larger id.
        _state.update {
            it.copy(
                taskFeedback = ActionFeedback(++nextTaskFeedbackId, message),
            )
        }
    }

    fun returnTask(taskId: String) {
        val task = _state.value.tasks.find { it.id == taskId } ?: return
        if (!taskPermissions(task).canReturn) return
        // A closed task is reopened and an open one is returned. commandTask checks the matching
        // right again through isTaskCommandAllowed.
        val action = if (task.isClosed) "reopen" else "return"
        commandTask(taskId, action, buildJsonObject { })
    }

    fun changeTaskApprover(taskId: String, approverId: String?) {
        val task = _state.value.tasks.find { it.id == taskId } ?: return
        val permissions = taskPermissions(task)
        // Either right allows the change, and choosing the current approver again sends nothing. A
        // null approverId is sent as a JSON null userId.
        if ((!permissions.canChangeActiveApprover && !permissions.canDelegateAcceptance) ||
            approverId == task.effectiveApproverId
        ) {
            return
        }
        commandTask(
            taskId = taskId,
            action = "set_acceptor",
            payload = buildJsonObject { put("userId", approverId) },
        )
    }

    fun updateTaskContent(taskId: String, text: String, description: String) {
        val task = _state.value.tasks.find { it.id == taskId } ?: return
        // The text is normalized before sending, and the same length rule as in task creation
        // applies to both the raw and the normalized text.
        if (!taskPermissions(task).canEditContent) return
        val normalized = normalizeTaskText(text)
        if (normalized.isEmpty() || !TaskTextLimits.within(text, MAX_TASK_TEXT_LENGTH) || !TaskTextLimits.within(normalized, MAX_TASK_TEXT_LENGTH)) {
            showMessage("Введите текст задачи длиной от 1 до 500 символов.")
            return
        }
        commandTask(
            taskId = taskId,
            action = "edit_text",
            payload = buildJsonObject { put("text", normalized) },
        )
    }

    fun selectNewTaskPlan(choice: TaskDueChoice, value: String) = _state.update { state ->
        editCreationDraft(state) {
            // The chosen plan and its local due value are stored together in the creation draft.
            it.copy(
                newTaskDueLocal = value,
                newTaskPlanChoice = choice,
            )
        }
    }

    fun selectNewTaskMode(value: TaskAccessMode) = _state.update { state ->
        editCreationDraft(state) {
            // Every mode except WORK marks the draft private, which keeps newTaskIsPrivate
            // consistent with the mode.
            it.copy(
                newTaskIsPrivate = value != TaskAccessMode.WORK,
                newTaskMode = value,
            )
        }
    }

    fun selectNewTaskAssignee(userId: String) = _state.update { state ->
        selectCreationAssignee(state, userId)
    }

    fun selectNewTaskAcceptor(userId: String?) = updateCreationMembers(listOfNotNull(userId)) {
        // A null acceptor gives an empty id list, which always passes the membership check and
        // clears the acceptor.
        it.copy(
            newTaskAcceptorId = userId,
        )
    }

    fun selectNewTaskAuthorizers(ids: List<String>) = updateCreationMembers(ids) { state ->
        val currentUserId = (state.membership as? TeamMembershipState.ActiveMembership)
            ?.currentUserId
        // A reviewer rule violation only shows the policy message and leaves the draft unchanged.
        val policyError = TaskRolePolicy.reviewersError(
            assignee = state.newTaskAssigneeId ?: currentUserId,
            reviewers = ids,
        )
        if (policyError != null) {
            state.copy(
                message = policyError,
            )
        } else {
            // Reviewers are kept only for tasks assigned to someone else; for the user's own task
            // the draft comes back unchanged. For ids b, b, c the draft stores b and c, with b as
            // the single authorizer.
            val assignedToOther =
                (state.newTaskAssigneeId ?: currentUserId) != currentUserId
            if (assignedToOther) {
                val canonicalIds = ids.distinct()
                state.copy(
                    newTaskAuthorizerId = ids.firstOrNull(),
                    newTaskAuthorizerIds = canonicalIds,
                )
            } else {
                state
            }
        }
    }

    fun selectNewTaskObservers(ids: List<String>) = updateCreationMembers(ids) {
        // Duplicates are dropped, so an observer chosen twice is stored once.
        it.copy(
            newTaskObserverIds = ids.distinct(),
        )
    }

    // Applies the change only when every id belongs to an active, non-deleted team member.
    private fun updateCreationMembers(
        ids: List<String>,
        transform: (TeamBootstrapUiState) -> TeamBootstrapUiState,
    ) = _state.update { state ->
        val membership = state.membership as? TeamMembershipState.ActiveMembership
        // Active ids are recomputed from the membership inside update, so the check runs against
        // the same state the change applies to.
        val activeIds = membership?.members?.filter { member ->
            member.isActive && member.deletedAt == null
        }?.map { it.id }.orEmpty()
        // The change is also refused while busy or while a task write is pending. One id outside
        // the active list rejects the whole list: for u1 plus a removed member, nothing is stored.
        if (state.isBusy || state.hasPendingTaskWrite || ids.any { it !in activeIds }) {
            state
        } else {
            editCreationDraft(state, transform)
        }
    }

    // Setting one authorizer is the list form with a single id and gets the same checks.
    fun selectNewTaskAuthorizer(userId: String) = selectNewTaskAuthorizers(listOfNotNull(userId))

    fun commandTask(taskId: String, action: String, payload: JsonObject) {
        // Fire-and-forget form of startTaskCommand; the returned command id is dropped.
        startTaskCommand(taskId, action, payload)
    }

    // Returns the command id so the caller can match a later taskFieldResult to this save, or null
    // when no command was started. The version given by the caller replaces the task's current
    // version as the expected version.
    fun saveTaskField(
        taskId: String,
        action: String,
        version: Long,
        payload: JsonObject,
    ): String? =
        startTaskCommand(taskId, action, payload, version)

    // Messages are sent against the task's current version, because no expected version is passed.
    fun sendTaskMessage(taskId: String, body: String) = startTaskCommand(
        taskId = taskId,
        action = "message",
        payload = buildJsonObject { put("body", body) },
    )

    fun saveTaskDue(taskId: String, expectedVersion: Long, payload: JsonObject): String? =
        startTaskCommand(taskId, "set_due", payload, expectedVersion)

    fun saveTaskText(taskId: String, expectedVersion: Long, text: String): String? {
        // textEditPayload returns null for text that fails validation, and in that case no command
        // is sent.
        val payload = textEditPayload(text)
        if (payload == null) {
            showMessage("Введите текст задачи длиной от 1 до 500 символов.")
            return null
        }
        return startTaskCommand(taskId, "edit_text", payload, expectedVersion)
    }

    private fun startTaskCommand(
        taskId: String,
        action: String,
        payload: JsonObject,
        expectedVersion: Long? = null,
    ): String? {
        // Same guards as other writes: an idle screen, no pending attempt, a task present in the
        // loaded list, and the right for this action from isTaskCommandAllowed.
        if (_state.value.isBusy || offerPendingTaskRetry()) return null
        val task = _state.value.tasks.find { it.id == taskId }
        if (task == null) {
            showMessage("Задача больше недоступна. Обновите список.")
            return null
        }
        if (!isTaskCommandAllowed(action, taskPermissions(task))) {
            showMessage(
                if (action in setOf("submit", "accept")) {
                    "Нет прав завершить задачу"
                } else {
                    "Действие больше недоступно. Обновите задачу."
                },
            )
            return null
        }
        val membership = _state.value.membership as? TeamMembershipState.ActiveMembership
            ?: return null
        // With time tracking on, closing needs days and minutes; without them the user is asked to confirm.
        if (
            action in setOf("submit", "emergency_close") &&
            membership.team.timeTrackingEnabled &&
            (!payload.containsKey("days") || !payload.containsKey("minutes"))
        ) {
            // Both days and minutes must be present. If either is missing, the task and the action
            // are stored so the time dialog opens, and submitTaskTime later repeats the command
            // with both values.
            _state.update { it.copy(completionRequestTaskId = taskId, completionRequestAction = action) }
            return null
        }
        // The expected version is the caller's when given, otherwise the version of the loaded
        // task. The command id is returned while the write itself continues asynchronously.
        val attempt = taskWriteAttempts.begin(
            userId = membership.currentUserId,
            teamId = membership.team.id,
            taskId = task.id,
            version = expectedVersion ?: task.version,
            action = action,
            payload = payload,
        )
        executeTaskAttempt(attempt)
        return attempt.commandId
    }


    fun saveTaskDraft(taskId: String, expectedVersion: Long, payload: JsonObject): String? {
        if (_state.value.isBusy || offerPendingTaskRetry()) return null
        val task = _state.value.tasks.find { it.id == taskId } ?: return null
        // Drafts use the server-provided actionRights directly rather than taskPermissions, and
        // any one of the three edit rights is enough. This path has no isTaskCommandAllowed check
        // and no time prompt.
        val permissions = task.actionRights ?: return null
        if (
            !permissions.canEditContent &&
            !permissions.canChangeVisibility &&
            !permissions.canChangeDue
        ) return null
        val membership = _state.value.membership as? TeamMembershipState.ActiveMembership
            ?: return null
        val attempt = taskWriteAttempts.begin(
            userId = membership.currentUserId,
            teamId = membership.team.id,
            taskId = taskId,
            version = expectedVersion,
            action = "edit_draft",
            payload = payload,
        )
        executeTaskAttempt(attempt)
        return attempt.commandId
    }

    // While an earlier write is still pending, prompts for its retry instead of starting a new one.
    private fun offerPendingTaskRetry(): Boolean {
        if (taskWriteAttempts.pending == null) return false
        // taskRetryPrompt only grows, so each increment counts as a new prompt for the UI even
        // while the previous one is still showing.
        _state.update { state ->
            state.copy(
                taskRetryPrompt = state.taskRetryPrompt + 1,
                hasPendingTaskWrite = true,
            )
        }
        return true
    }

    fun retryTaskWrite() {
        if (_state.value.isBusy) return
        val pending = taskWriteAttempts.pending ?: return
        val current = _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        // A pending attempt from another user or team is discarded instead of being sent under the
        // current identity.
        if (pending.userId != current.currentUserId || pending.teamId != current.team.id) {
            taskWriteAttempts.clear()
            _state.update {
                it.copy(
                    hasPendingTaskWrite = false,
                )
            }
            return
        }
        // The same attempt is sent again, with its original command id and expected version.
        executeTaskAttempt(pending)
    }

    fun archiveCompletedTasks() {
        if (_state.value.isBusy || offerPendingTaskRetry()) return
        val current = _state.value.membership as? TeamMembershipState.ActiveMembership
            ?: return
        // Targets are closed tasks kept as completed and not yet archived by this user, oldest
        // first by completion time with closedAt as fallback, capped at 500. sortedBy puts tasks
        // with neither time first, because null sorts lowest.
        val targets = _state.value.tasks
            .filter { task ->
                task.isClosed &&
                    task.retainedCompleted &&
                    !task.myArchived
            }
            .sortedBy { it.completedAt ?: it.closedAt }
            .take(500)
        if (targets.isEmpty()) {
            showMessage("Нет завершённых задач для переноса в ваш архив.")
            return
        }
        // The batch has no taskId, so executeTaskAttempt takes no fence for it and records no
        // per-task results. Each target carries its own version in the payload.
        val attempt = taskWriteAttempts.begin(
            userId = current.currentUserId,
            teamId = current.team.id,
            taskId = null,
            version = null,
            action = "archive_batch",
            payload = buildJsonObject {
                put(
                    "targets",
                    kotlinx.serialization.json.JsonArray(
                        targets.map { task ->
                            buildJsonObject {
                                put("taskId", task.id)
                                put("version", task.version)
                            }
                        },
                    ),
                )
            },
        )
        executeTaskAttempt(attempt)
    }

    private fun executeTaskAttempt(attempt: TaskWriteAttempt) {
        // A task-bound write needs the fence for its task. If the fence is refused, the attempt is
        // finished at once so it does not linger as pending.
        if (attempt.taskId != null && !NotificationWriteFence.acquire(attempt.taskId, attempt.commandId)) {
            taskWriteAttempts.finish(attempt.commandId)
            showMessage("Сначала проверьте результат переноса или команды в уведомлении")
            return
        }
        // Submit and accept are shown optimistically until the write is confirmed.
        _state.update { state ->
            state.copy(
                hasPendingTaskWrite = false,
                lifecycleProjection = if (attempt.taskId != null && attempt.expectedVersion != null &&
                    attempt.action in setOf("submit", "accept")
                ) {
                    // The projection needs both a task and an expected version; any other action
                    // leaves the current projection untouched.
                    TaskLifecycleProjection(
                        attempt.commandId,
                        attempt.userId,
                        attempt.teamId,
                        attempt.taskId,
                        attempt.expectedVersion,
                        attempt.action,
                    )
                } else {
                    state.lifecycleProjection
                },
            )
        }
        // Only archiving and task creation show a success text; creation is recognised by the
        // missing taskId.
        val successMessage = when {
            attempt.action == "archive_batch" -> "Завершённые задачи убраны в ваш архив"
            attempt.taskId == null -> "Задача создана"
            else -> null
        }
        launchTaskAction("Task write ${attempt.action}", successMessage) {
            val result = try {
                taskRepository.executeWrite(attempt)
            } catch (e: Throwable) {
                val isRpcError = e is TeamRpcException
                // A definitive failure finishes the attempt and releases the fence. Otherwise the
                // attempt stays pending, so offerPendingTaskRetry and retryTaskWrite can resend
                // the same command id.
                if (taskWriteIsDefinitive(isRpcError, (e as? PostgrestRestException)?.code)) {
                    taskWriteAttempts.finish(attempt.commandId)
                    attempt.taskId?.let { NotificationWriteFence.release(it, attempt.commandId) }
                    // The write will not be retried, so the optimistic projection is dropped.
                    _state.update { state ->
                        if (state.lifecycleProjection?.commandId == attempt.commandId) {
                            state.copy(lifecycleProjection = null)
                        } else {
                            state
                        }
                    }
                }
                // From here on, the failure is reported only while the same user and team are
                // active; otherwise it is rethrown unchanged.
                if (!matchesWriteScope(attempt)) throw e
                if ((e as? TeamRpcException)?.businessCode == TeamBusinessErrorCode.TASK_NOT_FOUND &&
                    attempt.taskId != null
                ) {
                    taskStateEpoch += 1L
                    _state.update { forgetInaccessibleTask(it, attempt.taskId) }
                    queueRefresh(TeamRefreshTrigger.MANUAL)
                }
                // unknown is true while the attempt is still pending, which means the outcome
                // could not be established; conflict is set for either version conflict code.
                if (attempt.taskId != null && matchesWriteScope(attempt)) {
                    _state.update {
                        it.copy(
                            taskFieldResult = TaskFieldResult(
                                attempt.userId,
                                attempt.teamId,
                                attempt.taskId,
                                attempt.commandId,
                                unknown = taskWriteAttempts.pending != null,
                                conflict = (e as? TeamRpcException)?.businessCode in setOf(
                                    TeamBusinessErrorCode.VERSION_CONFLICT,
                                    TeamBusinessErrorCode.PLAN_VERSION_CONFLICT,
                                ),
                            ),
                        )
                    }
                }
                // Every failure bumps taskRetryPrompt, and hasPendingTaskWrite mirrors whether the
                // attempt is still pending. For text edits, the result records retryable and
                // conflict under the same rules. The exception is then rethrown so
                // launchTaskAction reports it.
                _state.update { state ->
                    state.copy(
                        hasPendingTaskWrite = taskWriteAttempts.pending != null,
                        taskRetryPrompt = state.taskRetryPrompt + 1L,
                        taskTextWriteResult = if (attempt.action == "edit_text") {
                            TaskTextWriteResult(
                                attempt.commandId,
                                requireNotNull(attempt.taskId),
                                retryable = taskWriteAttempts.pending != null,
                                conflict = (e as? TeamRpcException)?.businessCode ==
                                    TeamBusinessErrorCode.VERSION_CONFLICT,
                            )
                        } else {
                            state.taskTextWriteResult
                        },
                    )
                }
                throw e
            }
            // On success the attempt is finished and the fence released before the scope check, so
            // a confirmed write never stays locked, even after a user or team switch.
            taskWriteAttempts.finish(attempt.commandId)
            attempt.taskId?.let { NotificationWriteFence.release(it, attempt.commandId) }
            if (!matchesWriteScope(attempt)) return@launchTaskAction
            // The optimistic projection stays in place and records the confirmed version the
            // server returned.
            _state.update { state ->
                if (state.lifecycleProjection?.commandId == attempt.commandId) {
                    state.copy(
                        lifecycleProjection = state.lifecycleProjection.copy(confirmedVersion = result.version),
                    )
                } else {
                    state
                }
            }
            if (attempt.action == "archive_batch") {
                _state.update { it.copy(archiveHapticReceipt = attempt.commandId) }
            }
            // Only a local copy that is not newer than the result is checked. When
            // losesTaskAccessAfterObserverWrite says the user can no longer see the task, the task
            // is removed and the epoch bumped.
            _state.value.tasks
                .firstOrNull { it.id == attempt.taskId && it.version <= result.version }
                ?.takeIf { losesTaskAccessAfterObserverWrite(it, attempt) }
                ?.let { task ->
                    taskStateEpoch += 1L
                    _state.update { forgetInaccessibleTask(it, task.id) }
                }
            if (attempt.action == "set_privacy") {
                // After a successful switch to private, a task whose actionRights show the user is
                // not a participant is removed from the local list.
                val isPrivate = attempt.payload["isPrivate"]?.jsonPrimitive?.content
                if (isPrivate == "true") {
                    val task = _state.value.tasks.firstOrNull { it.id == attempt.taskId }
                    if (task != null) {
                        val actionRights = task.actionRights
                        if (actionRights != null && !actionRights.isParticipant) {
                            _state.update { forgetInaccessibleTask(it, requireNotNull(attempt.taskId)) }
                        }
                    }
                }
            }
            // Task-bound writes publish the new version and plan version together with the command
            // id, so callers holding the id returned from startTaskCommand can match the result.
            if (attempt.taskId != null) {
                _state.update {
                    it.copy(
                        taskFieldResult = TaskFieldResult(
                            attempt.userId,
                            attempt.teamId,
                            attempt.taskId,
                            attempt.commandId,
                            result.version,
                            planVersion = result.planVersion,
                        ),
                    )
                }
            }
            // Each per-action receipt below carries the command id and the task id of the write
            // that just succeeded.
            if (attempt.action == "edit_text") {
                _state.update {
                    it.copy(
                        taskTextWriteResult = TaskTextWriteResult(attempt.commandId, result.taskId, result.version),
                    )
                }
            }
            if (attempt.action == "edit_draft") {
                _state.update {
                    it.copy(savedTaskDraftCommandId = attempt.commandId, savedTaskDraftTaskId = attempt.taskId)
                }
            }
            if (attempt.action == "set_due") {
                _state.update {
                    it.copy(savedTaskDueCommandId = attempt.commandId, savedTaskDueTaskId = attempt.taskId)
                }
            }
            if (attempt.action == "message") {
                _state.update {
                    it.copy(sentTaskMessageCommandId = attempt.commandId, sentTaskMessageTaskId = attempt.taskId)
                }
            }
            // For every successful write that is still in scope, completeCreationDraft receives
            // the server task id, and hasPendingTaskWrite and the message are cleared.
            _state.update {
                completeCreationDraft(it, attempt, result.taskId).copy(
                    hasPendingTaskWrite = false,
                    message = null,
                )
            }
        }
    }

    fun submitTaskTime(taskId: String, days: Long, minutes: Long) {
        // Both values must lie in the inclusive ranges from 0 up to the TaskTimePolicy maxima;
        // out-of-range input shows a message and sends nothing.
        if (days !in 0..TaskTimePolicy.MAX_DAYS || minutes !in 0..TaskTimePolicy.MAX_MINUTES) {
            showMessage("Проверьте введённое время.")
            return
        }
        // circle_submit means the dialog came from a journal completion, so the time goes back
        // into beginCompletion. Any other action is repeated through commandTask.
        if (_state.value.completionRequestAction == "circle_submit") {
            val task = _state.value.tasks.firstOrNull { it.id == taskId } ?: return
            beginCompletion(
                task = task,
                action = "submit",
                payload = buildJsonObject {
                    put("days", days)
                    put("minutes", minutes)
                },
            )
            return
        }
        commandTask(
            taskId = taskId,
            action = _state.value.completionRequestAction,
            payload = buildJsonObject {
                put("days", days)
                put("minutes", minutes)
            },
        )
        // The time is handed on, so the time dialog closes here as it does on the circle path.
        _state.update { it.copy(completionRequestTaskId = null) }
    }

    // True only while the signed-in user and team are the ones the attempt was made for.
    private fun matchesWriteScope(attempt: TaskWriteAttempt) = (
        (_state.value.membership as? TeamMembershipState.ActiveMembership)
            ?.takeIf { it.currentUserId == attempt.userId && it.team.id == attempt.teamId } != null
    )

    fun cancelTaskCompletion() {
        // Resetting the action to submit makes the next time dialog a plain submit again.
        _state.update {
            it.copy(
                completionRequestTaskId = null,
                completionRequestAction = "submit",
            )
        }
    }

    fun searchTask(query: String) {
        if (_state.value.isBusy) return
        // The number is parsed first; input that does not parse gets the same not-found text as a
        // task that is missing.
        val taskNumber = TaskLinkPolicy.parseNumber(query) ?: run {
            showMessage("Задача не найдена или недоступна для просмотра")
            return
        }
        _state.update { it.copy(isBusy = true, message = null) }
        viewModelScope.launch {
            try {
                val activeMembership = _state.value.membership as? TeamMembershipState.ActiveMembership
                if (activeMembership == null) {
                    showMessage("Задача не найдена или недоступна для просмотра")
                    return@launch
                }
                // A non-null search result supplies the task list, the member to select and the
                // task that was found.
                val requestEpoch = taskStateEpoch
                val resolved = resolveTaskSearch(
                    repository = taskRepository,
                    number = taskNumber,
                    membership = activeMembership,
                )
                if (resolved == null) {
                    showMessage("Задача не найдена или недоступна для просмотра")
                    return@launch
                }
                // Drop the result if the task state or membership changed while searching.
                if (!acceptsTaskSnapshot(
                        expectedEpoch = requestEpoch,
                        currentEpoch = taskStateEpoch,
                        actorId = activeMembership.currentUserId,
                        teamId = activeMembership.team.id,
                        membership = _state.value.membership,
                    )
                ) return@launch
                // The search result becomes the current snapshot, so the epoch moves on and any
                // older load is dropped. The screen switches to the active tab of the task screen,
                // with the found task marked.
                taskStateEpoch++
                previousScreen = _state.value.screen
                _state.update {
                    it.copy(
                        isBusy = false,
                        message = null,
                        screen = SupabaseTeamScreen.TASKS,
                        tasks = resolved.tasks,
                        selectedTaskMemberId = resolved.selectedMemberId,
                        taskTab = TaskTab.ACTIVE,
                        searchedTaskId = resolved.task.id,
                    )
                }
            } catch (throwable: Throwable) {
                // TASK_NOT_FOUND gets the same neutral text as a number that does not parse; other
                // failures go through handleTeamActionFailure. The finally block clears isBusy on
                // every path, including the early returns.
                if (throwable is CancellationException) throw throwable
                if ((throwable as? TeamRpcException)?.businessCode == TeamBusinessErrorCode.TASK_NOT_FOUND) {
                    showMessage("Задача не найдена или недоступна для просмотра")
                } else handleTeamActionFailure("Task search", throwable)
            } finally {
                _state.update { it.copy(isBusy = false) }
            }
        }
    }

    fun loadTaskReport(from: String, until: String) {
        if (_state.value.isBusy) return
        _state.update { it.copy(isBusy = true, message = null) }
        viewModelScope.launch {
            // The report is loaded and then display names are resolved from knownProfiles; an
            // exception in either step reaches onFailure.
            runCatching { taskRepository.loadReport(from, until) }
                .mapCatching { report ->
                    val active = _state.value.membership as? TeamMembershipState.ActiveMembership
                    val profiles = active?.knownProfiles.orEmpty().associateBy { it.id }
                    val readableReport = report.copy(
                        entries = report.entries.map { entry ->
                            val profile = profiles[entry.userId]
                            entry.copy(
                                displayName = when {
                                    profile?.deletedAt != null -> "Удалённый пользователь"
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
        // ZoneId.of throws for unknown ids, and this is the only local check; region ids and fixed
        // offsets such as +03:00 both pass it.
        val timezoneError = runCatching { ZoneId.of(timezoneName) }.isFailure
        if (timezoneError) {
            showMessage("Выберите поддерживаемый часовой пояс, например Europe/Moscow.")
            return
        }
        _state.update { it.copy(isBusy = true, message = null) }
        viewModelScope.launch {
            runCatching {
                // confirmTimezoneChange is always true from this screen. On success, the
                // membership and the task list reload through refreshAfterAction.
                taskRepository.updateSettings(
                    timezoneName = timezoneName,
                    timeTrackingEnabled = timeTrackingEnabled,
                    confirmTimezoneChange = true,
                )
            }
                .mapCatching { refreshAfterAction("Настройки команды сохранены.") }
                .onFailure { throwable -> handleTeamActionFailure("Task team settings", throwable) }
        }
    }

    fun toggleSettingsSection(section: SupabaseTeamSettingsSection) {
        _state.update {
            // Sections work as an accordion: opening one closes the other, opening the same one
            // again closes it, and any expanded role member collapses.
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
        // Role controls open only when TeamRoleManagementPolicy allows them and the member is
        // known and not deleted.
        if (!TeamRoleManagementPolicy.canShowControls(active)) return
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
        // The policy decides before any request is made. Only ALLOWED sends anything, NO_CHANGE is
        // silent, and each other decision shows its own text.
        when (TeamRoleManagementPolicy.adminDecision(active, memberId, enabled)) {
            TeamRoleActionDecision.ALLOWED -> launchRoleAction(
                operation = if (enabled) "Grant admin" else "Revoke admin",
                successMessage = if (enabled) {
                    "Администратор назначен."
                } else {
                    "Роль администратора снята."
                },
            ) {
                // The action object receives this view model and runs inside launchRoleAction,
                // which handles the busy state, the refresh and errors.
                UpdateMemberAdminAction(enabled, this@TeamBootstrapViewModel, memberId)()
            }
            TeamRoleActionDecision.NOT_ADMIN -> showMessage("Недостаточно прав администратора.")
            TeamRoleActionDecision.MEMBER_UNAVAILABLE -> {
                showMessage("Роль можно назначить только активному члену команды.")
            }
            TeamRoleActionDecision.LAST_ACTIVE_ADMIN -> {
                showMessage("В команде должен остаться хотя бы один активный администратор.")
            }
            TeamRoleActionDecision.NO_CHANGE -> Unit
            TeamRoleActionDecision.LEADER_CANNOT_BE_SUBORDINATE -> {
                showMessage("Сначала снимите назначение этого члена команды у руководителя.")
            }
        }
    }

    fun updateMemberLeader(memberId: String, enabled: Boolean) {
        val membership = _state.value.membership as? ActiveMembership ?: return
        when (TeamRoleManagementPolicy.leaderDecision(membership, memberId, enabled)) {
            // Unlike admin changes, LAST_ACTIVE_ADMIN is ignored here without a message, together
            // with NO_CHANGE.
            TeamRoleActionDecision.NO_CHANGE,
            TeamRoleActionDecision.LAST_ACTIVE_ADMIN -> Unit
            TeamRoleActionDecision.NOT_ADMIN -> {
                showMessage("Недостаточно прав администратора.")
            }
            TeamRoleActionDecision.MEMBER_UNAVAILABLE -> {
                showMessage("Роль можно назначить только активному члену команды.")
            }
            TeamRoleActionDecision.LEADER_CANNOT_BE_SUBORDINATE -> {
                showMessage("Руководителя нельзя назначить подчинённым другого руководителя.")
            }
            TeamRoleActionDecision.ALLOWED -> {
                launchRoleAction(
                    operation = if (enabled) "Grant leader" else "Revoke leader",
                    successMessage = if (enabled) "Руководитель назначен." else "Роль руководителя снята.",
                ) {
                    UpdateMemberLeaderAction(enabled, this@TeamBootstrapViewModel, memberId)()
                }
            }
        }
    }

    fun updateLeaderMember(leaderId: String, memberId: String, assigned: Boolean) {
        val membership = _state.value.membership as? ActiveMembership ?: return
        // The leader id and the member id go to the policy as named arguments. Here
        // MEMBER_UNAVAILABLE shows a text about the chosen member instead of the one used in the
        // role screens.
        when (
            TeamRoleManagementPolicy.leaderMemberDecision(
                membership = membership,
                leaderUserId = leaderId,
                memberUserId = memberId,
                assign = assigned,
            )
        ) {
            TeamRoleActionDecision.NO_CHANGE,
            TeamRoleActionDecision.LAST_ACTIVE_ADMIN -> Unit
            TeamRoleActionDecision.NOT_ADMIN -> {
                showMessage("Недостаточно прав администратора.")
            }
            TeamRoleActionDecision.MEMBER_UNAVAILABLE -> {
                showMessage("Выбранный член команды недоступен.")
            }
            TeamRoleActionDecision.LEADER_CANNOT_BE_SUBORDINATE -> {
                showMessage("Руководителя нельзя назначить подчинённым другого руководителя.")
            }
            TeamRoleActionDecision.ALLOWED -> {
                launchRoleAction(
                    operation = if (assigned) "Assign leader member" else "Remove leader member",
                    successMessage = if (assigned) {
                        "Член команды назначен руководителю."
                    } else {
                        "Член команды снят с руководителя."
                    },
                ) {
                    UpdateLeaderMemberAction(assigned, this@TeamBootstrapViewModel, leaderId, memberId)()
                }
            }
        }
    }

    fun createInvitation() {
        // Only administrators create invitations. Any previous link and share text are cleared
        // first, so a failure does not leave an old link on screen.
        if (_state.value.isBusy) return
        val membership = _state.value.membership as? ActiveMembership ?: return
        if (TeamRole.ADMIN !in membership.roles) return
        _state.update {
            it.copy(
                isBusy = true,
                message = null,
                createdInvitationUrl = null,
                createdInvitationExpiresAt = null,
                invitationShareText = null,
            )
        }
        viewModelScope.launch {
            try {
                val invitation = repository.createTeamInvitation()
                // Only publish links built from a well-formed token.
                check(INVITATION_TOKEN_PATTERN.matches(invitation.token))
                // The membership is reloaded so the new invitation appears in the lists; the link
                // and the share text are built from the same URL.
                val refreshed = repository.loadCurrentMembershipState()
                _state.update {
                    it.copy(
                        membership = refreshed,
                        isBusy = false,
                        message = null,
                        createdInvitationUrl = INVITATION_BASE_URL + invitation.token,
                        createdInvitationExpiresAt = invitation.expiresAt,
                        invitationShareText = buildInvitationShareText(
                            invitation.teamName,
                            INVITATION_BASE_URL + invitation.token,
                        ),
                    )
                }
            } catch (error: Throwable) {
                handleTeamActionFailure("Create invitation", error)
            }
        }
    }

    /**
     * Clears the share text once the chooser has been opened, so the same link is not offered again
     * by itself; the link stays on screen to be copied or shared.
     */
    fun consumeInvitationShare() {
        _state.update { it.copy(invitationShareText = null) }
    }

    fun rotateInvitation() {
        // Unlike createInvitation, no role is checked locally. After rotation the shown link is
        // cleared before the reload.
        if (_state.value.isBusy) return
        _state.update { it.copy(isBusy = true, message = null) }
        viewModelScope.launch {
            try {
                repository.rotateTeamInvitation()
                _state.update {
                    it.copy(
                        createdInvitationUrl = null,
                        createdInvitationExpiresAt = null,
                        invitationShareText = null,
                    )
                }
                // The membership is reloaded so the list shows the new invitation, not the old one.
                refreshAfterAction("Ссылка приглашения сменена.")
            } catch (error: Throwable) {
                handleTeamActionFailure("Rotate invitation", error)
            }
        }
    }

    fun acknowledgeRejectedRequest() {
        // The request id is stored so that normalizeLoadedState passes it to TeamRefreshPolicy on
        // later loads. Locally the state moves to NoAccessibleMembership at once, without waiting
        // for the asynchronous apply.
        val rejected = _state.value.membership as? Rejected ?: return
        preferences
            .edit()
            .putString(KEY_DISMISSED_JOIN_REQUEST_ID, rejected.requestId)
            .apply()
        _state.update {
            it.copy(
                membership = NoAccessibleMembership,
                message = null,
            )
        }
    }

    fun revokeInvitation(invitationId: String) {
        if (_state.value.isBusy) return
        _state.update { it.copy(isBusy = true, message = null) }
        viewModelScope.launch {
            try {
                repository.revokeTeamInvitation(invitationId)
                // Revocation is followed by a full reload, which also shows the success text.
                refreshAfterAction("Приглашение отозвано.")
            } catch (error: Throwable) {
                handleTeamActionFailure("Revoke invitation", error)
            }
        }
    }

    fun approveJoinRequest(requestId: String) {
        decideJoinRequest(requestId = requestId, approve = true)
    }

    fun rejectJoinRequest(requestId: String) {
        decideJoinRequest(requestId = requestId, approve = false)
    }

    private fun decideJoinRequest(
        requestId: String,
        approve: Boolean,
    ) {
        // Approval and rejection share this path. Failures show userMessage directly, without the
        // refresh that handleTeamActionFailure queues for conflict codes.
        if (_state.value.isBusy) return
        _state.update { it.copy(isBusy = true, message = null) }
        viewModelScope.launch {
            val operation = if (approve) "approve-join-request" else "reject-join-request"
            mutate(operation) {
                if (approve) repository.approveJoinRequest(requestId) else repository.rejectJoinRequest(requestId)
            }.onSuccess {
                refreshAfterAction(if (approve) "Заявка принята." else "Заявка отклонена.")
            }.onFailure { error ->
                if (error is CancellationException) throw error
                RealtimeTelemetry.failure("operation=$operation", error)
                _state.update { it.copy(isBusy = false, message = userMessage(error)) }
            }
        }
    }

    private fun launchRoleAction(
        operation: String,
        successMessage: String,
        action: suspend () -> Unit,
    ) {
        if (_state.value.isBusy) return
        _state.update { it.copy(isBusy = true, message = null) }
        viewModelScope.launch {
            // mutate wraps the action in runCatching, so both outcomes are handled below; on the
            // failure side, cancellation is rethrown first.
            mutate("roleAction:$operation", action)
                .onSuccess {
                    try {
                        // Once the role change has succeeded, the reload runs under
                        // NonCancellable, so cancelling viewModelScope does not cut it short. A
                        // reload failure only shows a message, because the change itself is
                        // already done.
                        withContext(NonCancellable) { refreshAfterAction(successMessage) }
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (error: Throwable) {
                        RealtimeTelemetry.error("action refresh failed instance=$instanceId operation=$operation errorType=${error::class.simpleName}")
                        _state.update { it.copy(message = userMessage(error)) }
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    RealtimeTelemetry.failure("operation=$operation", error)
                    _state.update { it.copy(isBusy = false, message = userMessage(error)) }
                }
        }
    }

    internal suspend fun refreshAfterAction(message: String) {
        // Membership is loaded first, then tasks only for an active membership and for the member
        // chosen by projectionMember; without an active membership the list becomes empty.
        val refreshedState = repository.loadCurrentMembershipState()
        val activeMembership = refreshedState as? TeamMembershipState.ActiveMembership
        val refreshedTasks =
            if (activeMembership == null) {
                emptyList()
            } else {
                taskRepository.loadTasks(
                    activeMembership.team.id,
                    projectionMember(activeMembership),
                )
            }
        RealtimeTelemetry.debug("action refresh completed instance=$instanceId taskCount=${refreshedTasks.size} membership=${refreshedState::class.simpleName}")
        _state.update { current ->
            val resetToTasks =
                TeamNavigationPolicy.entersWorkspace(current.membership, refreshedState)
            val ownerMember =
                activeMembership?.members?.firstOrNull {
                    it.id == activeMembership.currentUserId
                }
            current.copy(
                isBusy = false,
                membership = refreshedState,
                message = message,
                tasks = refreshedTasks,
                screen = if (resetToTasks) SupabaseTeamScreen.TASKS else current.screen,
                selectedTaskMemberId =
                    if (resetToTasks) activeMembership?.currentUserId else current.selectedTaskMemberId,
                newTaskIsPrivate = if (resetToTasks) true else current.newTaskIsPrivate,
                newTaskAssigneeId = if (resetToTasks) null else current.newTaskAssigneeId,
                newTaskAcceptorId = if (resetToTasks) null else current.newTaskAcceptorId,
                newTaskAuthorizerIds = if (resetToTasks) emptyList() else current.newTaskAuthorizerIds,
                newTaskObserverIds = if (resetToTasks) emptyList() else current.newTaskObserverIds,
                newTaskAuthorizerId = if (resetToTasks) null else current.newTaskAuthorizerId,
                newTaskText = if (resetToTasks) "" else current.newTaskText,
                newTaskMode = if (resetToTasks) null else current.newTaskMode,
                newTaskDelegatedPrivate = if (resetToTasks) null else current.newTaskDelegatedPrivate,
                newTaskDraftStarted = if (resetToTasks) false else current.newTaskDraftStarted,
                newTaskDraftGeneration =
                    if (resetToTasks) current.newTaskDraftGeneration + 1 else current.newTaskDraftGeneration,
                newTaskDueLocal = if (resetToTasks) null else current.newTaskDueLocal,
                newTaskPlanChoice = if (resetToTasks) TaskDueChoice.TODAY else current.newTaskPlanChoice,
                taskReport = retainAccessibleTaskReport(current.taskReport, refreshedTasks, activeMembership),
                teamName =
                    if (current.screen == SupabaseTeamScreen.TEAM_SETTINGS) {
                        activeMembership?.team?.name ?: current.teamName
                    } else {
                        current.teamName
                    },
                accountSurname =
                    if (current.screen == SupabaseTeamScreen.ACCOUNT_SETTINGS) {
                        ownerMember?.surname ?: current.accountSurname
                    } else {
                        current.accountSurname
                    },
                accountPhone =
                    if (current.screen == SupabaseTeamScreen.ACCOUNT_SETTINGS) {
                        ownerMember?.phone ?: current.accountPhone
                    } else {
                        current.accountPhone
                    },
                accountBirthday =
                    if (current.screen == SupabaseTeamScreen.ACCOUNT_SETTINGS) {
                        ownerMember?.birthday?.toLocalDateValue()
                    } else {
                        current.accountBirthday
                    },
            )
        }
    }

    private fun launchTaskAction(
        operation: String,
        successMessage: String?,
        action: suspend () -> Unit,
    ) {
        if (_state.value.isBusy) return
        // The epoch is taken by pre-increment, so starting an action already invalidates snapshots
        // from earlier loads, and any later bump marks this action stale.
        val epoch = ++taskStateEpoch
        val actorMembership =
            _state.value.membership as? TeamMembershipState.ActiveMembership ?: return
        // The field result from before the action is kept so that a failure can restore it.
        val startingFieldResult = _state.value.taskFieldResult
        _state.update {
            it.copy(
                isBusy = true,
                message = null,
            )
        }

        // True while the same user is still acting in the same team.
        fun currentActorScope(): Boolean {
            val membership =
                _state.value.membership as? TeamMembershipState.ActiveMembership ?: return false
            return membership.currentUserId == actorMembership.currentUserId &&
                membership.team.id == actorMembership.team.id
        }

        // True while no newer task action has started and the actor scope is unchanged.
        fun currentScope(): Boolean =
            acceptsTaskSnapshot(
                epoch,
                taskStateEpoch,
                actorMembership.currentUserId,
                actorMembership.team.id,
                _state.value.membership,
            )

        // UNDISPATCHED starts the body on the current thread, so the scope check and the write
        // begin before launch returns, up to the first suspension.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            withTaskActionCleanup(
                {
                    // Cleanup clears isBusy only while the same user and team are active, so it
                    // cannot unlock a screen that belongs to another session.
                    if (currentActorScope()) {
                        _state.update { it.copy(isBusy = false) }
                    }
                },
            ) {
                mutate("taskAction:$operation") {
                    // check throws IllegalStateException with the stale-action text when the scope
                    // has moved, and mutate captures that as a failure.
                    check(currentScope()) { "Действие устарело после смены участника или команды." }
                    action()
                }.onSuccess {
                    // After success, tasks are reloaded for the actor's team and member. The
                    // result is applied only if no newer action or load has moved the epoch.
                    val refreshedTasks =
                        taskRepository.loadTasks(
                            actorMembership.team.id,
                            projectionMember(actorMembership),
                        )
                    if (!currentScope()) return@onSuccess
                    _state.update { current ->
                        current.copy(
                            isBusy = false,
                            message = successMessage,
                            tasks = refreshedTasks,
                            taskReport =
                                retainAccessibleTaskReport(current.taskReport, refreshedTasks, actorMembership),
                        )
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    RealtimeTelemetry.failure("operation=$operation", error)
                    // A stale failure is logged but not shown.
                    if (!currentScope()) return@onFailure
                    _state.update { current ->
                        current.copy(
                            isBusy = false,
                            message = userMessage(error),
                            taskFieldResult = startingFieldResult,
                        )
                    }
                }
            }
        }
    }

    internal fun handleTeamActionFailure(operation: String, throwable: Throwable) {
        if (throwable is CancellationException) throw throwable
        val rpcException = throwable as? TeamRpcException
        // RPC failures are logged by business code only; other failures by category and class.
        if (rpcException != null) {
            Log.w("TaskSupabaseTeam", "$operation failed: code=${rpcException.businessCode.wireValue}")
        } else {
            logFailure(operation, classifyFailure(throwable), throwable)
        }
        // This is null for any failure that is not a TeamRpcException, so those failures always
        // fall through to the else branch of userMessage.
        val businessCode = rpcException?.businessCode
        val message = userMessage(throwable)
        // TeamRoleManagementPolicy.afterFailure produces the state that shows the message.
        _state.update { TeamRoleManagementPolicy.afterFailure(it, message) }
        // Stale or missing data on the server: reload so the user sees the current state.
        if (businessCode in setOf(
                TeamBusinessErrorCode.VERSION_CONFLICT,
                TeamBusinessErrorCode.PLAN_VERSION_CONFLICT,
                TeamBusinessErrorCode.TASK_NOT_FOUND,
                TeamBusinessErrorCode.NOT_ALLOWED
            )
        ) {
            queueRefresh(TeamRefreshTrigger.MANUAL)
        }
    }

    // The user text for a failed action; the same mapping handleTeamActionFailure shows.
    private fun userMessage(throwable: Throwable): String = when ((throwable as? TeamRpcException)?.businessCode) {
            // Each listed business code maps to one fixed text. Unlisted codes and failures
            // without a business code fall to the else branch, which shows the network text when
            // classifyFailure reports NETWORK and a generic retry text otherwise.
            TeamBusinessErrorCode.INVITATION_ALREADY_USED ->
                "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u043d\u043e\u0435 \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u0435 \u043d\u0435\u043b\u044c\u0437\u044f \u043e\u0442\u043e\u0437\u0432\u0430\u0442\u044c."
            TeamBusinessErrorCode.INVITATION_NOT_FOUND ->
                "\u041f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u0435 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e."
            TeamBusinessErrorCode.JOIN_REQUEST_NOT_FOUND ->
                "\u0417\u0430\u044f\u0432\u043a\u0430 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430."
            TeamBusinessErrorCode.JOIN_REQUEST_NOT_PENDING ->
                "\u0417\u0430\u044f\u0432\u043a\u0430 \u0443\u0436\u0435 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u0430\u043d\u0430."
            TeamBusinessErrorCode.NOT_ADMIN ->
                "\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043f\u0440\u0430\u0432 \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u0430."
            TeamBusinessErrorCode.LAST_ADMIN ->
                "\u0412 \u043a\u043e\u043c\u0430\u043d\u0434\u0435 \u0434\u043e\u043b\u0436\u0435\u043d \u043e\u0441\u0442\u0430\u0442\u044c\u0441\u044f \u0445\u043e\u0442\u044f \u0431\u044b \u043e\u0434\u0438\u043d \u0430\u043a\u0442\u0438\u0432\u043d\u044b\u0439 \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440."
            TeamBusinessErrorCode.MEMBER_INACTIVE ->
                "\u0420\u043e\u043b\u044c \u043c\u043e\u0436\u043d\u043e \u043d\u0430\u0437\u043d\u0430\u0447\u0438\u0442\u044c \u0442\u043e\u043b\u044c\u043a\u043e \u0430\u043a\u0442\u0438\u0432\u043d\u043e\u043c\u0443 \u0447\u043b\u0435\u043d\u0443 \u043a\u043e\u043c\u0430\u043d\u0434\u044b."
            TeamBusinessErrorCode.INVALID_LEADER_ASSIGNMENT ->
                "\u0412\u044b\u0431\u0440\u0430\u043d\u043d\u0430\u044f \u0441\u0432\u044f\u0437\u044c \u0440\u0443\u043a\u043e\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044f \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430."
            TeamBusinessErrorCode.NOT_ASSIGNED_LEADER ->
                "\u0420\u0443\u043a\u043e\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044f \u043d\u0435\u043b\u044c\u0437\u044f \u043d\u0430\u0437\u043d\u0430\u0447\u0438\u0442\u044c \u043f\u043e\u0434\u0447\u0438\u043d\u0451\u043d\u043d\u044b\u043c \u0434\u0440\u0443\u0433\u043e\u0433\u043e \u0440\u0443\u043a\u043e\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044f."
            TeamBusinessErrorCode.INVALID_TEAM_NAME ->
                "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u043a\u043e\u043c\u0430\u043d\u0434\u044b: \u043e\u0442 1 \u0434\u043e 200 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432."
            TeamBusinessErrorCode.INVALID_PROFILE ->
                "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0424\u0418\u041e \u0438\u043b\u0438 \u041d\u0438\u043a\u043d\u0435\u0439\u043c \u0438 \u0442\u0435\u043b\u0435\u0444\u043e\u043d."
            TeamBusinessErrorCode.INVALID_TASK_STATUS ->
                "\u0421\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u0437\u0430\u0434\u0430\u0447\u0438 \u0443\u0436\u0435 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u043e\u0441\u044c."
            TeamBusinessErrorCode.VERSION_CONFLICT,
            TeamBusinessErrorCode.PLAN_VERSION_CONFLICT ->
                "!!! \u0414\u0430\u043d\u043d\u044b\u0435 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0438\u0441\u044c. \u041e\u0431\u043d\u043e\u0432\u043b\u044f\u0435\u043c \u0437\u0430\u0434\u0430\u0447\u0443; \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435."
            TeamBusinessErrorCode.APPROVAL_REQUIRED ->
                "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0434\u043e\u0436\u0434\u0438\u0442\u0435\u0441\u044c \u0441\u043e\u0433\u043b\u0430\u0441\u043e\u0432\u0430\u043d\u0438\u044f \u0437\u0430\u0434\u0430\u0447\u0438."
            TeamBusinessErrorCode.ACCESS_CONFIRMATION_REQUIRED ->
                "\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435 \u043f\u0440\u0435\u0434\u043e\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u0443."
            TeamBusinessErrorCode.TIME_REQUIRED ->
                "\u0423\u043a\u0430\u0436\u0438\u0442\u0435 \u0432\u0440\u0435\u043c\u044f \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f."
            TeamBusinessErrorCode.INVALID_TIME ->
                "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0434\u043d\u0438, \u0447\u0430\u0441\u044b \u0438 \u043c\u0438\u043d\u0443\u0442\u044b."
            TeamBusinessErrorCode.INVALID_TIMEZONE ->
                "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u0447\u0430\u0441\u043e\u0432\u043e\u0439 \u043f\u043e\u044f\u0441."
            TeamBusinessErrorCode.INVALID_ASSIGNEE ->
                "\u0412\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0439 \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d."
            TeamBusinessErrorCode.ASSIGNEE_CANNOT_AUTHORIZE ->
                "\u0421\u043e\u0433\u043b\u0430\u0441\u0443\u044e\u0449\u0438\u0439 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u0438\u0441\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u0435\u043c."
            // Three permission codes are collapsed into one message. NOT_ADMIN keeps
            // its own message above.
            TeamBusinessErrorCode.NOT_ALLOWED,
            TeamBusinessErrorCode.NOT_ASSIGNEE,
            TeamBusinessErrorCode.NOT_TEAM_MEMBER ->
                "\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043f\u0440\u0430\u0432 \u0434\u043b\u044f \u044d\u0442\u043e\u0433\u043e \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f."
            TeamBusinessErrorCode.TASK_NOT_FOUND ->
                "\u0417\u0430\u0434\u0430\u0447\u0430 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430 \u0438\u043b\u0438 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u0434\u043b\u044f \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0430"
            TeamBusinessErrorCode.INVALID_TASK ->
                "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0442\u0435\u043a\u0441\u0442 \u0437\u0430\u0434\u0430\u0447\u0438."
            TeamBusinessErrorCode.INVALID_PRIORITY ->
                "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043f\u0440\u0438\u043e\u0440\u0438\u0442\u0435\u0442 \u0437\u0430\u0434\u0430\u0447\u0438."
            TeamBusinessErrorCode.INVALID_PARTICIPANT,
            TeamBusinessErrorCode.INVALID_APPROVER,
            TeamBusinessErrorCode.CROSS_TEAM_REFERENCE ->
                "\u0412\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0439 \u0447\u043b\u0435\u043d \u043a\u043e\u043c\u0430\u043d\u0434\u044b \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d."
            else ->
                if (isNetworkFailure(throwable)) {
                    "\u041d\u0435\u0442 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442."
                } else {
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443."
                }
        }

    // Runs a write and hands back its outcome; the callers decide what a failure shows.
    private suspend fun <T> mutate(operation: String, action: suspend () -> T): Result<T> {
        RealtimeTelemetry.debug("mutation start instance=$instanceId operation=$operation")
        // runCatching also captures CancellationException, so every caller's failure handler
        // rethrows it before doing anything else.
        return runCatching { action() }
    }

    // True while no newer task write has started and the same user still acts in the same team.
    internal fun isLaunchTaskActionCurrent(epoch: Long, membership: TeamMembershipState.ActiveMembership): Boolean =
        acceptsTaskSnapshot(epoch, taskStateEpoch, membership.currentUserId, membership.team.id, _state.value.membership)

    internal fun projectionMember(membership: TeamMembershipState.ActiveMembership): String? {
        // Returns null, which means the default task load, when no member is selected, when the
        // user selected themself, or when the member is unknown or inactive. For example,
        // selecting u2, an active member, while u1 is signed in returns u2.
        val selected = _state.value.selectedTaskMemberId ?: return null
        return selected.takeIf { memberId ->
            memberId != membership.currentUserId && membership.members.any { it.id == memberId && it.isActive }
        }
    }

    private suspend fun loadMembershipState(trigger: TeamRefreshTrigger) {
        try {
            // The epoch is read before the network calls and compared again after them.
            val loadEpoch = taskStateEpoch
            // normalizeLoadedState applies the dismissed join request id before the loaded state
            // is used.
            val loaded = normalizeLoadedState(repository.loadCurrentMembershipState())
            val loadedTasks = (loaded as? TeamMembershipState.ActiveMembership)?.let { activeMembership ->
                taskRepository.loadTasks(activeMembership.team.id, projectionMember(activeMembership))
            } ?: emptyList()
            // A task write happened while loading; the loaded snapshot is stale, so load again.
            if (loadEpoch != taskStateEpoch) {
                // Nothing is applied from the stale snapshot, so the current state, including
                // isBusy, stays as it is until the queued refresh finishes.
                queueRefresh(TeamRefreshTrigger.REALTIME_CHANGE)
                return
            }
            // Applying a fresh snapshot moves the epoch, so any task action or search that started
            // earlier discards its own result.
            taskStateEpoch++
            _state.update { current ->
                val enteringTasks = TeamNavigationPolicy.entersWorkspace(current.membership, loaded)
                // For an active membership the screen comes from
                // TeamRoleManagementPolicy.screenAfterRefresh, and other states keep the current
                // screen. Entering the workspace overrides both with TASKS.
                val refreshedScreen = when (loaded) {
                    is TeamMembershipState.ActiveMembership -> TeamRoleManagementPolicy.screenAfterRefresh(
                        current.screen,
                        loaded,
                    )
                    else -> current.screen
                }
                current.copy(
                    membership = loaded,
                    isBusy = false,
                    screen = if (enteringTasks) SupabaseTeamScreen.TASKS else refreshedScreen,
                    expandedSettingsSection = if (refreshedScreen == SupabaseTeamScreen.HOME) {
                        null
                    } else {
                        current.expandedSettingsSection
                    },
                    expandedRoleMemberId = if (refreshedScreen == SupabaseTeamScreen.HOME) {
                        null
                    } else {
                        current.expandedRoleMemberId
                    },
                    tasks = loadedTasks,
                    selectedTaskMemberId = if (enteringTasks) {
                        (loaded as TeamMembershipState.ActiveMembership).currentUserId
                    } else {
                        current.selectedTaskMemberId
                    },
                    expandedTaskId = current.expandedTaskId?.takeIf { taskId -> loadedTasks.any { it.id == taskId } },
                    newTaskMode = if (enteringTasks) null else current.newTaskMode,
                    newTaskDelegatedPrivate = if (enteringTasks) null else current.newTaskDelegatedPrivate,
                    newTaskDraftStarted = if (enteringTasks) false else current.newTaskDraftStarted,
                    newTaskDraftGeneration = if (enteringTasks) current.newTaskDraftGeneration + 1 else current.newTaskDraftGeneration,
                    newTaskIsPrivate = if (enteringTasks) true else current.newTaskIsPrivate,
                    newTaskAssigneeId = if (enteringTasks) null else current.newTaskAssigneeId,
                    newTaskAcceptorId = if (enteringTasks) null else current.newTaskAcceptorId,
                    newTaskAuthorizerIds = if (enteringTasks) emptyList() else current.newTaskAuthorizerIds,
                    newTaskObserverIds = if (enteringTasks) emptyList() else current.newTaskObserverIds,
                    newTaskAuthorizerId = if (enteringTasks) null else current.newTaskAuthorizerId,
                    newTaskText = if (enteringTasks) "" else current.newTaskText,
                    newTaskDueLocal = if (enteringTasks) null else current.newTaskDueLocal,
                    newTaskPlanChoice = if (enteringTasks) TaskDueChoice.TODAY else current.newTaskPlanChoice,
                    searchedTaskId = current.searchedTaskId?.takeIf { taskId -> loadedTasks.any { it.id == taskId } },
                    taskReport = retainAccessibleTaskReport(
                        current.taskReport,
                        loadedTasks,
                        loaded as? TeamMembershipState.ActiveMembership,
                    ),
                    completionRequestTaskId = current.completionRequestTaskId?.takeIf { taskId ->
                        loadedTasks.any { it.id == taskId && !it.isClosed }
                    },
                )
            }
            RealtimeTelemetry.debug("refresh completed instance=$instanceId trigger=$trigger userId=${currentUserIdForLog(loaded)} teamId=${currentTeamIdForLog(loaded)} taskCount=${loadedTasks.size} membership=${loaded::class.simpleName}")
            // Planning times load when they belong to another user, or when nothing is saved and
            // no error is recorded. && binds tighter than ||, so an earlier load error stops
            // repeated loads for the same user.
            if (loaded is TeamMembershipState.ActiveMembership &&
                (_state.value.planningTimesOwnerId != loaded.currentUserId ||
                    _state.value.planningTimes.saved == null && _state.value.planningTimes.error == null)
            ) {
                loadPlanningTimes()
            }
            // Realtime starts only in the foreground, so a refresh that finishes in the background
            // does not resubscribe.
            if (isForeground) ensureRealtimeSubscription(TeamRefreshPolicy.realtimeScope(loaded))
        } catch (failure: Throwable) {
            if (failure is CancellationException) throw failure
            val failureCategory = classifyFailure(failure)
            RealtimeTelemetry.warning("refresh failed instance=$instanceId trigger=$trigger category=$failureCategory userId=${currentUserIdForLog()} teamId=${currentTeamIdForLog()}", failure)
            logFailure("Team state load", failureCategory, failure)
            // TeamRefreshPolicy.shouldShowRefreshFailure decides whether the failure replaces the
            // visible membership. If it does, a session failure becomes SessionRequired and any
            // other category becomes LoadFailed with its text; otherwise only isBusy is cleared.
            _state.update { current ->
                if (TeamRefreshPolicy.shouldShowRefreshFailure(current.membership, failureCategory == TeamFailureCategory.SESSION)) current.copy(
                    isBusy = false,
                    membership = when (failureCategory) {
                        TeamFailureCategory.SESSION -> TeamMembershipState.SessionRequired
                        else -> TeamMembershipState.LoadFailed(loadFailureMessage(failureCategory))
                    },
                ) else current.copy(isBusy = false)
            }
            // Losing the session ends the realtime subscription.
            if (_state.value.membership is TeamMembershipState.SessionRequired) stopRealtimeSubscription()
        }
    }

    private fun currentUserIdForLog(
        membership: TeamMembershipState = _state.value.membership,
    ): String = (membership as? TeamMembershipState.ActiveMembership)?.currentUserId ?: "unavailable"

    // A pending approval already knows its team, so that id is logged as well; other states log
    // the placeholder.
    private fun currentTeamIdForLog(
        membership: TeamMembershipState = _state.value.membership,
    ): String = when (membership) {
        is TeamMembershipState.ActiveMembership -> membership.team.id
        is TeamMembershipState.PendingApproval -> membership.teamId
        else -> "unavailable"
    }

    override fun onCleared() {
        // Clears any pending write attempt, then stops polling and realtime. The framework cancels
        // viewModelScope as part of clearing, and that ends the refresh and completion loops.
        taskWriteAttempts.clear()
        RealtimeTelemetry.debug(
            "ViewModel cleared instance=$instanceId userId=${currentUserIdForLog()} teamId=${currentTeamIdForLog()}",
        )
        pollingJob?.cancel()
        stopRealtimeSubscription()
        super.onCleared()
    }

    private suspend fun handleCreateTeamFailure(throwable: Throwable) {
        if (throwable is CancellationException) throw throwable
        // RPC failures map business codes to membership states or texts, and the return after the
        // when keeps them out of the category handling below.
        if (throwable is TeamRpcException) {
            Log.w(TAG, "Create team RPC failed: code=${throwable.businessCode.wireValue}")
            when (throwable.businessCode) {
                // Both profile codes lead to ProfileIncomplete with a prompt to fill in the
                // profile.
                TeamBusinessErrorCode.PROFILE_INCOMPLETE, TeamBusinessErrorCode.PROFILE_NOT_FOUND ->
                    _state.update {
                        it.copy(
                            membership = TeamMembershipState.ProfileIncomplete,
                            isBusy = false,
                            message = "Сначала заполните профиль."
                        )
                    }

                TeamBusinessErrorCode.INVALID_TEAM_NAME ->
                    _state.update {
                        it.copy(
                            isBusy = false,
                            message = "Проверьте название команды: от 1 до 200 символов."
                        )
                    }

                TeamBusinessErrorCode.ALREADY_TEAM_MEMBER -> {
                    // The membership is reloaded once, before the state is updated.
                    val active = runCatching { repository.loadCurrentMembershipState() }.getOrNull()
                    // A reload that fails, or returns anything other than an active membership,
                    // gives AccessUnavailable.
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

                TeamBusinessErrorCode.PENDING_JOIN_REQUEST_EXISTS -> {
                    // If the reload fails, the state becomes LoadFailed. The existing message is
                    // left untouched here, unlike the ALREADY_TEAM_MEMBER branch, which clears it.
                    val pending = runCatching { repository.loadCurrentMembershipState() }.getOrNull()
                    _state.update {
                        it.copy(
                            membership = pending as? TeamMembershipState.PendingApproval
                                ?: TeamMembershipState.LoadFailed("Заявка уже существует, но её состояние не удалось загрузить."),
                            isBusy = false
                        )
                    }
                }

                TeamBusinessErrorCode.MEMBER_INACTIVE -> _state.update {
                    it.copy(
                        membership = TeamMembershipState.AccessUnavailable(
                            "Доступ к команде приостановлен. Обратитесь к администратору."
                        ),
                        isBusy = false
                    )
                }

                // NOT_AUTHENTICATED sends the user to SessionRequired without a message.
                TeamBusinessErrorCode.NOT_AUTHENTICATED -> _state.update {
                    it.copy(membership = TeamMembershipState.SessionRequired, isBusy = false)
                }

                // Both codes show the same suspended-access text as MEMBER_INACTIVE.
                TeamBusinessErrorCode.NOT_ADMIN,
                TeamBusinessErrorCode.TEAM_INACTIVE -> _state.update {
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
            return
        }
        // Non-RPC failures change the membership only when the session is lost. Network and
        // unknown failures keep the current membership and show the load text for their category.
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

    private fun showMessage(message: String) {
        // Also clears isBusy, so every early validation return that goes through here unlocks the
        // screen as well.
        _state.update { it.copy(isBusy = false, message = message) }
    }

    // The dismissed id is read from preferences on each load. SharedPreferences updates its
    // in-memory copy at once on apply, so an acknowledgement counts on the very next load.
    private fun normalizeLoadedState(loaded: TeamMembershipState): TeamMembershipState =
        TeamRefreshPolicy.applyAuthoritative(
            loaded = loaded,
            dismissedRequestId = preferences.getString(KEY_DISMISSED_JOIN_REQUEST_ID, null)
        )

    private fun classifyFailure(throwable: Throwable): TeamFailureCategory {
        // Network is checked before session, so a session exception whose class name or message
        // contains a network word is classified as NETWORK. The match runs on the lowercased class
        // name and message: SocketTimeoutException contains timeout. An AuthRestException with
        // SessionExpired and none of those words is SESSION; anything else is UNKNOWN.
        val restError = (throwable as? AuthRestException)?.errorCode
        val fingerprint = "${throwable::class.simpleName.orEmpty()} ${throwable.message.orEmpty()}".lowercase()
        return when {
            throwable is HttpRequestException || throwable is IOException ||
                fingerprint.contains("timeout") ||
                fingerprint.contains("connect") ||
                fingerprint.contains("network") ||
                fingerprint.contains("unresolvedaddress") -> TeamFailureCategory.NETWORK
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
        // Only the operation, the category and the exception class are logged; the exception
        // message is left out.
        Log.w(TAG, "$operation failed: category=${category.name} exception=${throwable::class.simpleName.orEmpty()}")
    }

    /** Classifies team bootstrap failures. */
    private enum class TeamFailureCategory {
        NETWORK,
        SESSION,
        UNKNOWN
    }

        private companion object {
            const val DISMISSED_REQUEST_KEY = "dismissed_join_request_id"
            /**
             * Interval of the foreground polling loop.
             */
            const val FOREGROUND_FALLBACK_INTERVAL_MS = 8000L
            const val INVITATION_BASE_URL = "https://app.invites.example/invite/"
            const val LOG_TAG = "TasklySupabaseTeam"
            const val MAX_PHONE_LENGTH = 30
            const val MAX_PROFILE_NAME_LENGTH = 100
            const val MAX_TASK_TEXT_LENGTH = 500
            const val MAX_TEAM_NAME_LENGTH = 200
            const val REALTIME_RETRY_DELAY_MS = 1000L
            /**
             * How often the refresh loop checks isBusy again while it waits.
             */
            const val REFRESH_BUSY_RECHECK_MS = 100L
            const val RUSTORE_APP_URL = ""
            const val TEAM_STATE_PREFERENCES = "supabase_team_state"
            const val TAG = "ElmevioSupabaseTeam"
            const val KEY_DISMISSED_JOIN_REQUEST_ID = "dismissed_join_request_id"

            /**
             * Exactly 64 lowercase hexadecimal characters; upper case and any other length are
             * rejected.
             */
            val INVITATION_TOKEN_PATTERN = Regex("^[0-9a-f]{64}$")
            /**
             * Auth error codes that classifyFailure treats as a lost session.
             */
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

fun realtimeStateAfter(transition: TeamRealtimeTransition): TeamRealtimeState =
    when (transition) {
        TeamRealtimeTransition.START -> TeamRealtimeState.CONNECTING
        TeamRealtimeTransition.SUBSCRIBED -> TeamRealtimeState.SUBSCRIBED
        TeamRealtimeTransition.RETRY -> TeamRealtimeState.RETRYING
        TeamRealtimeTransition.STOP -> TeamRealtimeState.DISCONNECTED
    }

/**
 * A null assignee is not treated as the current user and gives false.
 */
fun defaultTaskPrivacy(assigneeId: String?, currentUserId: String): Boolean =
    assigneeId == currentUserId

/**
 * Trims first, then requires 1 to 200 characters, counted in UTF-16 units. For example, a name
 * padded with spaces is returned without them, and a string of only spaces gives null.
 */
fun normalizeTeamName(value: String): String? {
    val trimmed = value.trim()
    if (trimmed.isEmpty() || trimmed.length > 200) return null
    return trimmed
}

/**
 * The surname must be non-empty and at most 100 characters after trimming; the phone may be empty
 * but no longer than 30. The birthday is turned into a yyyy-MM-dd string in the device zone, which
 * is the reverse of toLocalDateValue.
 */
fun normalizeProfileDraft(surname: String, phone: String, birthday: Date?): NormalizedProfileDraft? {
    val normalizedSurname = surname.trim()
    val normalizedPhone = phone.trim()
    if (
        normalizedSurname.isEmpty()
        || normalizedSurname.length > 100
        || normalizedPhone.length > 30
    ) {
        return null
    }
    return NormalizedProfileDraft(
        surname = normalizedSurname,
        phone = normalizedPhone,
        birthday = birthday?.toInstant()?.atZone(ZoneId.systemDefault())?.toLocalDate()?.toString()
    )
}

/**
 * Converts each member into a UserProfile under the team id. Every profile is marked active, and
 * the birthday string is parsed, becoming null when it does not parse.
 */
internal fun TeamMembershipState.ActiveMembership.userProfiles(): List<UserProfile> =
    members.map { member ->
        UserProfile(
            uid = member.id,
            surname = member.surname,
            email = member.email,
            companyId = team.id,
            isActive = true,
            phone = member.phone,
            birthday = member.birthday?.toLocalDateValue(),
            avatarUrl = member.avatarPath
        )
    }

internal fun TeamMembershipState.ActiveMembership.currentUserProfile(): UserProfile? =
    userProfiles().firstOrNull { profile -> profile.uid == currentUserId }

internal fun TeamMembershipState.ActiveMembership.companyProfile(): CompanyProfile =
    CompanyProfile(
        id = team.id,
        name = team.name,
        createdBy = team.createdBy,
        status = team.status,
        adminIds = adminIds,
        leaderIds = leaderIds,
        memberIds = members.mapTo(LinkedHashSet()) { it.id },
        leaderMemberIds = leaderMemberIds,
        timezoneName = team.timezoneName,
        timeTrackingEnabled = team.timeTrackingEnabled
    )

/**
 * Keeps only report entries for closed, non-personal tasks the current admin or leader may see;
 * leaders additionally see only entries of their own members.
 */
fun retainAccessibleTaskReport(
    report: TaskWorkReport?,
    tasks: List<Task>,
    membership: TeamMembershipState.ActiveMembership?
): TaskWorkReport? {
    val source = report ?: return null
    val teamMembership = membership ?: return null
    val isAdmin = teamMembership.adminIds.contains(teamMembership.currentUserId)
    val isDepartmentLeader = teamMembership.leaderIds.contains(teamMembership.currentUserId)
    // Users who are neither admin nor leader get no report at all.
    if (!isAdmin && !isDepartmentLeader) return null
    val tasksById = tasks.associateBy(Task::id)
    val visibleEntries = source.entries.filter { entry ->
        val task = tasksById[entry.taskId] ?: return@filter false
        // An entry survives only if its task is in the loaded list, closed, closed at the same
        // instant as the entry and not PERSONAL. An entry recorded for a different closing of the
        // same task therefore drops out.
        if (!task.isClosed || task.closedAt != entry.closedAt || task.accessMode == TaskAccessMode.PERSONAL) {
            return@filter false
        }
        if (task.isHidden) {
            val rights = task.actionRights
            if (rights?.isParticipant != true) return@filter false
        }
        // For a leader L whose leaderMemberIds entry holds only m1, an entry by m1 stays and one
        // by m2 is dropped. Admins keep every entry that passed the task checks.
        isAdmin || entry.userId in teamMembership.leaderMemberIds[teamMembership.currentUserId].orEmpty()
    }
    return source.copy(entries = visibleEntries)
}

fun isTaskCommandAllowed(action: String, rights: TaskPermissions): Boolean {
    // Unknown actions return false, so startTaskCommand refuses any action missing from this list.
    // edit_draft and archive_batch are not listed; they are sent by paths that never call this
    // function.
    return when (action) {
        "accept" -> rights.canAccept
        "set_acceptor" -> rights.canChangeActiveApprover || rights.canDelegateAcceptance
        "add_observer" -> rights.canAddObserver
        "authorize" -> rights.canDecideAuthorization
        "cancel_rejected_task" -> rights.canCancelRejectedTask
        "complete_as_author" -> rights.canCompleteAsAuthor
        "edit_text" -> rights.canEditContent
        "emergency_close" -> rights.canEmergencyClose
        "message" -> rights.canWriteMessage
        "remove_observer" -> rights.canRemoveObserver
        "reopen", "return" -> rights.canReturn
        "resubmit_authorization" -> rights.canResubmitAuthorization
        "set_assignee" -> rights.canChangeAssignee
        "set_authorizer" -> rights.canSetAuthorization || rights.canDelegateAuthorization
        "set_authorizers" -> rights.canSetAuthorization
        "set_due" -> rights.canChangeDue
        "set_observers" -> rights.canAddObserver || rights.canRemoveObserver
        "set_plan", "snooze" -> rights.canPlan
        "set_privacy", "set_visibility" -> rights.canChangeVisibility
        "submit" -> rights.canCompleteActive
        else -> false
    }
}

private fun taskCommandFeedback(action: String): String = when (action) {
    "accept" -> "Задача завершена для всех"
    "complete_as_author" -> "Задача завершена для всех"
    "reopen", "return" -> "Задача возвращена в работу"
    "submit" -> "Результат сохранён"
    "message" -> "Сообщение добавлено"
    "set_plan" -> "Время «Напомнить» сохранено"
    "authorize" -> "Решение сохранено"
    else -> "Изменения сохранены"
}

/**
 * Parses an ISO date as midnight in the device zone; any input that does not parse gives null.
 */
internal fun String.toLocalDateValue(): Date? = runCatching {
    Date.from(
        LocalDate.parse(this)
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
    )
}.getOrNull()

/**
 * Trims, then titlecases the first character only when it is lower case, so a task text with
 * leading spaces and a lowercase first letter comes back trimmed and capitalised. titlecase
 * returns a String that can hold more than one char, so the result can be longer than the trimmed
 * input.
 */
fun normalizeTaskText(value: String): String {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return trimmed
    return if (trimmed[0].isLowerCase()) {
        trimmed[0].titlecase() + trimmed.substring(1)
    } else {
        trimmed
    }
}
