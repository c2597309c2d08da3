/*
 * Drives a single team invitation from an opened link to a join request and its outcome,
 * publishing each step as an InvitationFlowState through state. The token and the chosen account
 * persist in InviteContextStore, while revision, owner and the current Job track which run is
 * still valid. Every entry point funnels into refresh, which launches one coroutine that loads
 * membership, restores any earlier request, loads the preview, and then either routes to sign-in
 * or profile, reports an existing membership, or submits and waits. Coroutine results are applied
 * only while current() still matches the revision, owner and stored token captured at launch.
 */
package ru.elmevio.task.invitation

import android.app.Application
import android.content.Intent
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import ru.elmevio.task.auth.SupabaseClientProvider
import ru.elmevio.task.team.SupabaseTeamRepository
import ru.elmevio.task.team.TeamBusinessErrorCode
import ru.elmevio.task.team.TeamInvitationPreview
import ru.elmevio.task.team.TeamMembershipState
import ru.elmevio.task.team.TeamRealtimeScope
import ru.elmevio.task.team.TeamRepository
import ru.elmevio.task.team.TeamRpcException

// Controller for the invitation lifecycle.
class InvitationViewModel internal constructor(
    application: Application,
    private val repository: TeamRepository?,
    private val store: InviteContextStore
) : AndroidViewModel(application) {
    /**
     * Without a configured backend the repository is null, so refresh never launches work and the
     * state stays wherever init or a capture left it.
     */
    constructor(application: Application) : this(
        application = application,
        repository = if (SupabaseClientProvider.isConfigured()) SupabaseTeamRepository() else null,
        store = InviteContextStore(application)
    )

    private val _state =
        MutableStateFlow<InvitationFlowState>(InvitationFlowState.NoInvite)
    val state: StateFlow<InvitationFlowState> = _state.asStateFlow()

    /**
     * Incremented by invalidate; each coroutine captures it as epoch so that results from a
     * superseded run are dropped.
     */
    private var revision = 0L
    /**
     * The running refresh coroutine, and listener is the realtime subscription started by waiting;
     * invalidate cancels both.
     */
    private var work: Job? = null
    private var listener: Job? = null
    private var owner: String? = null
    private var profileComplete: Boolean = false
    /**
     * Set when refresh is called while work is still active; the completion handler of work then
     * runs one more refresh.
     */
    private var refreshRequested = false
    private var cachedPreview: TeamInvitationPreview? = null

    /**
     * A valid saved token restores a sign-in prompt, using the stored preview or a placeholder
     * preview with empty ids; a token that fails validation is erased.
     */
    init {
        val token = store.readToken()
        if (token != null) {
            if (InvitationRoutingPolicy.isValidStoredToken(token)) {
                cachedPreview = store.readPreview()
                _state.value = InvitationFlowState.AuthenticationRequired(
                    cachedPreview
                        ?: TeamInvitationPreview("", "из сохранённого приглашения", "saved", "")
                )
            } else {
                store.clearToken()
            }
        }
    }

    /**
     * Matches any path whose first segment is invite; the exact two-segment shape and the token
     * format are checked later in captureInvitationUri.
     */
    fun isInvitationIntent(intent: Intent): Boolean = intent.action == Intent.ACTION_VIEW &&
        intent.data != null &&
        intent.data!!.scheme == "https" &&
        intent.data!!.host == "app.invites.example" &&
        intent.data!!.pathSegments.firstOrNull() == "invite"

    fun captureInvitationIntent(intent: Intent) {
        val uri = intent.data ?: return
        captureInvitationUri(uri)
    }

    fun captureInvitationUrl(value: String) {
        // A value that cannot be parsed ends the flow as a terminal failure, which also clears any
        // stored token.
        val uri = runCatching { Uri.parse(value.trim()) }.getOrNull()
        if (uri == null) {
            terminal("Приглашение недействительно.")
        } else {
            captureInvitationUri(uri)
        }
    }

    private fun captureInvitationUri(uri: Uri) {
        val segments = uri.pathSegments
        // The token is the second segment of a two-segment path such as /invite/abc, and it must
        // also pass isValidStoredToken.
        val token = if (uri.scheme != "https" ||
            uri.host != "app.invites.example" ||
            segments.size != 2 ||
            segments[0] != "invite"
        ) {
            null
        } else {
            segments[1].takeIf(InvitationRoutingPolicy::isValidStoredToken)
        }
        if (token == null) {
            // An invalid link is only reported when nothing is stored, so a bad link never
            // discards an invitation that is already saved.
            if (store.readToken() == null) terminal("Приглашение недействительно.")
            return
        }
        // Reopening the stored link reloads only from NoInvite; any other state already reflects
        // that token.
        if (store.readToken() == token) {
            if (_state.value is InvitationFlowState.NoInvite) refresh()
            return
        }
        // A submission in progress is not replaced by a newly opened link.
        if (_state.value is InvitationFlowState.Submitting) return
        // A different token cancels the old run and forgets its preview before the new token is
        // saved, so current() fails for any late result of the old one.
        invalidate()
        cachedPreview = null
        store.saveToken(token)
        refresh()
    }

    fun updateAuthContext(authenticated: Boolean, profileComplete: Boolean, userId: String? = null) {
        // owner is set only for a signed-in user; an unchanged owner and profile flag return early
        // without cancelling the work in progress.
        val next = if (authenticated) userId else null
        if (owner == next && this.profileComplete == profileComplete) return
        invalidate()
        owner = next
        this.profileComplete = profileComplete
        if (next != null) {
            val boundOwner = store.boundOwner()
            // A saved invitation bound to another account is discarded when a different user signs
            // in.
            if (boundOwner != null && boundOwner != next) {
                store.clearToken()
                cachedPreview = null
            }
        }
        // Without a configured backend refresh leaves the state as it is, so Loading is not shown.
        if (repository != null) _state.value = InvitationFlowState.Loading
        refresh()
    }

    /**
     * Submitting and retrying share refresh, which checks for an earlier request again before
     * sending anything new.
     */
    fun submitJoinRequest() = refresh()

    fun retry() = refresh()

    /**
     * Only a waiting request is rechecked on return, in case the realtime listener missed a change
     * while the app was in the background.
     */
    fun onReturnFromBackground() {
        if (_state.value is InvitationFlowState.Waiting) refresh()
    }

    fun dismiss() {
        invalidate()
        store.clearToken()
        cachedPreview = null
        _state.value = InvitationFlowState.NoInvite
    }

    /**
     * Clearing refreshRequested keeps a queued refresh from firing for a context that is now
     * stale.
     */
    private fun invalidate() {
        revision += 1
        refreshRequested = false
        work?.cancel()
        work = null
        listener?.cancel()
        listener = null
    }

    /**
     * All three must still equal the values captured at launch; a new revision, another user or a
     * changed or cleared token each make a result stale.
     */
    private fun current(epoch: Long, actor: String?, token: String?) =
        revision == epoch && owner == actor && store.readToken() == token

    private fun refresh() {
        // Only one refresh runs at a time; a call during an active run is queued instead of
        // started.
        work?.takeIf { it.isActive }?.let {
            refreshRequested = true
            return
        }
        val token = store.readToken()
        if (token == null) {
            _state.value = InvitationFlowState.NoInvite
            return
        }
        val repository = repository ?: return
        val epoch = revision
        val actor = owner
        _state.value = InvitationFlowState.Loading
        work = viewModelScope.launch {
            var preview = cachedPreview
            try {
                // Membership is loaded only for a signed-in user with a complete profile;
                // otherwise it stays null.
                val membershipState = if (actor != null && profileComplete) repository.loadCurrentMembershipState() else null
                if (!current(epoch, actor, token)) return@launch
                // Restore an earlier request first: the account's attempted invitation,
                // otherwise the one of the cached preview.
                val storedInvitationId = actor?.let { store.attemptedInvitationFor(it) } ?: cachedPreview?.invitationId
                // restoreRequest returning true means it has already set the state or found the
                // run stale, so this run stops here.
                if (actor != null && profileComplete && storedInvitationId?.isNotBlank() == true &&
                    restoreRequest(storedInvitationId, membershipState, epoch, actor, token)
                ) {
                    return@launch
                }
                // A pending request elsewhere takes priority over the invitation, and the preview
                // is not loaded.
                if (membershipState is TeamMembershipState.PendingApproval) {
                    waiting(membershipState.requestId, membershipState.teamName, epoch, actor, token)
                    return@launch
                }

                // Load the invitation preview and route by sign-in and profile state.
                val loadedPreview = repository.previewTeamInvitation(token)
                // Kept in preview before the staleness check so the error branches below can still
                // show the loaded preview.
                preview = loadedPreview
                if (!current(epoch, actor, token)) return@launch
                cachedPreview = loadedPreview
                store.savePreview(loadedPreview)
                when (InvitationRoutingPolicy.route(actor != null, profileComplete)) {
                    InvitationRoute.AUTHENTICATE -> {
                        _state.value = InvitationFlowState.AuthenticationRequired(loadedPreview)
                        return@launch
                    }
                    InvitationRoute.PROFILE -> {
                        _state.value = InvitationFlowState.ProfileRequired(loadedPreview)
                        return@launch
                    }
                    // The loaded invitation is checked for an earlier request only when it differs
                    // from the id already checked above.
                    InvitationRoute.SUBMIT -> if (loadedPreview.invitationId != storedInvitationId &&
                        restoreRequest(loadedPreview.invitationId, membershipState, epoch, requireNotNull(actor), token)
                    ) {
                        return@launch
                    }
                }

                // teamId null, the same team and another team each yield a different message; none
                // of them submits a request.
                if (membershipState is TeamMembershipState.ActiveMembership) {
                    _state.value = InvitationFlowState.MembershipResult(
                        if (loadedPreview.teamId == null) {
                            "Аккаунт уже состоит в команде «${membershipState.team.name}». Приглашение не меняет членство. Продолжите работу в своей команде."
                        } else if (loadedPreview.teamId == membershipState.team.id) {
                            "Вы уже в команде «${membershipState.team.name}»."
                        } else {
                            "Вы уже в команде «${membershipState.team.name}». Доступно участие только в одной команде; приглашение не переносит вас в «${loadedPreview.teamName}»."
                        }
                    )
                    return@launch
                }
                // A null membership state also reaches this branch, so a join request is sent only
                // when the account has no accessible membership or was rejected.
                if (membershipState != TeamMembershipState.NoAccessibleMembership && membershipState !is TeamMembershipState.Rejected) {
                    _state.value = InvitationFlowState.MembershipResult(
                        "Участие недоступно. Приглашение не меняет существующее членство. Вернитесь к своей команде."
                    )
                    return@launch
                }

                // Recording the attempt before the call lets a later refresh treat a request
                // created by a lost response as this account's own.
                store.beginRequest(requireNotNull(actor), loadedPreview)
                _state.value = InvitationFlowState.Submitting(loadedPreview)
                val result = repository.submitJoinRequestByInvitation(token)
                if (!current(epoch, actor, token)) return@launch
                // A non-pending status or another invitation id throws IllegalStateException,
                // which ends in recoverable().
                check(result.status == "pending" && result.invitationId == loadedPreview.invitationId)
                store.saveRequest(actor, result.requestId, result.teamId, loadedPreview.teamName)
                waiting(result.requestId, loadedPreview.teamName, epoch, actor, token)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                if (!current(epoch, actor, token)) return@launch
                when ((error as? TeamRpcException)?.businessCode) {
                    TeamBusinessErrorCode.INVITATION_EXPIRED ->
                        terminal("Срок приглашения истёк. Попросите администратора отправить новое приглашение.")
                    TeamBusinessErrorCode.INVITATION_NOT_FOUND,
                    TeamBusinessErrorCode.INVITATION_REVOKED,
                    TeamBusinessErrorCode.INVITATION_ALREADY_USED,
                    TeamBusinessErrorCode.TEAM_INACTIVE ->
                        terminal("Приглашение недоступно. Попросите администратора отправить новое.")
                    // For these codes the membership is reloaded instead of submitting again: a
                    // pending request becomes Waiting and anything else asks the user to check
                    // manually.
                    TeamBusinessErrorCode.ALREADY_TEAM_MEMBER,
                    TeamBusinessErrorCode.PENDING_JOIN_REQUEST_EXISTS -> try {
                        val latest = repository.loadCurrentMembershipState()
                        if (!current(epoch, actor, token)) return@launch
                        if (latest is TeamMembershipState.PendingApproval && actor != null) {
                            waiting(latest.requestId, latest.teamName, epoch, actor, token)
                        } else {
                            _state.value = InvitationFlowState.RecoverableFailure(
                                "Состояние участия изменилось. Нажмите «Проверить состояние»; заявка не отправляется повторно без проверки."
                            )
                        }
                    } catch (stateError: Throwable) {
                        if (stateError is CancellationException) throw stateError
                        if (current(epoch, actor, token)) recoverable()
                    }
                    // preview holds the stored preview or the loaded one; without either, the
                    // failure is shown as recoverable.
                    TeamBusinessErrorCode.PROFILE_INCOMPLETE,
                    TeamBusinessErrorCode.PROFILE_NOT_FOUND ->
                        preview?.let { _state.value = InvitationFlowState.ProfileRequired(it) } ?: recoverable()
                    TeamBusinessErrorCode.NOT_AUTHENTICATED ->
                        preview?.let { _state.value = InvitationFlowState.AuthenticationRequired(it) } ?: recoverable()
                    else -> recoverable()
                }
            }
        }
        // Runs after the coroutine ends, including by cancellation, and starts the queued refresh
        // only if the context has not changed.
        work?.invokeOnCompletion {
            if (current(epoch, actor, token) && refreshRequested) {
                refreshRequested = false
                refresh()
            }
        }
    }

    /**
     * Returns false only when the server reports no request for the invitation; true means the
     * state was set or the run became stale.
     */
    private suspend fun restoreRequest(
        invitationId: String,
        membershipState: TeamMembershipState?,
        epoch: Long,
        actor: String,
        token: String
    ): Boolean {
        val repository = requireNotNull(repository)
        val requestState = repository.loadInvitationRequest(invitationId)
        if (!current(epoch, actor, token)) return true
        if (requestState.status == "none") return false
        // Any non-none status must carry the same invitation id and non-null request and team ids,
        // otherwise IllegalStateException reaches the caller's catch.
        check(requestState.invitationId == invitationId && requestState.requestId != null && requestState.teamId != null)
        // The request is this account's own if it matches the locally attempted
        // invitation or the locally saved request.
        val ownRequest = store.attemptedInvitationFor(actor) == invitationId ||
            store.requestFor(actor)?.requestId == requestState.requestId
        // The request is saved for the account whatever its status, with an empty team name when
        // none is returned.
        val teamName = requestState.teamName.orEmpty()
        store.saveRequest(actor, requestState.requestId, requestState.teamId, teamName)
        when (requestState.status) {
            "pending" -> waiting(requestState.requestId, teamName, epoch, actor, token)
            "approved" -> {
                // Completed requires an active membership in the approved team and a request this
                // account made; then the token is cleared and listening stops.
                if (membershipState is TeamMembershipState.ActiveMembership && membershipState.team.id == requestState.teamId) {
                    if (ownRequest) {
                        store.clearToken()
                        listener?.cancel()
                        _state.value = InvitationFlowState.Completed
                    } else {
                        _state.value = InvitationFlowState.MembershipResult("Вы уже в команде «$teamName».")
                    }
                } else {
                    _state.value = InvitationFlowState.MembershipResult(
                        "Заявка в команду «$teamName» была одобрена. Текущее участие недоступно; обратитесь к администратору."
                    )
                }
            }
            "rejected" ->
                _state.value = InvitationFlowState.MembershipResult(
                    "Заявка в команду «$teamName» не одобрена. Новая заявка автоматически не отправляется."
                )
            else -> error("Unknown invitation application status")
        }
        return true
    }

    private fun waiting(requestId: String, teamName: String, epoch: Long, actor: String?, token: String?) {
        _state.value = InvitationFlowState.Waiting(requestId, teamName)
        // A listener already running is reused, keeping the request id and captured context it was
        // started with.
        if (listener?.isActive == true) return
        listener = viewModelScope.launch {
            try {
                requireNotNull(repository).membershipChanges(TeamRealtimeScope.PendingRequest(requestId)).collect {
                    // Each membership change yields once and then reruns refresh, which rebuilds
                    // the state from the server; an error from the flow ends listening without
                    // changing the state.
                    yield()
                    if (current(epoch, actor, token)) refresh()
                }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
            }
        }
    }

    /**
     * The token stays stored so retry can continue with the same invitation.
     */
    private fun recoverable() {
        _state.value = InvitationFlowState.RecoverableFailure(
            "Не удалось проверить состояние. Приглашение сохранено. Нажмите «Проверить состояние»: сначала проверим заявку, затем безопасно продолжим."
        )
    }

    /**
     * Terminal failures also clear the stored token, so init will not restore the invitation
     * later.
     */
    private fun terminal(message: String) {
        _state.value = InvitationFlowState.TerminalFailure(message)
        store.clearToken()
    }
}
