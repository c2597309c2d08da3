package ru.elmevio.task.team

/**
 * Pure decisions: each function depends only on its arguments and touches no state.
 */
object TeamRefreshPolicy {
    /**
     * Returns true when a refresh failure may keep the current UI projection as
     * continuity.
     */
    fun preserveOnFailure(state: TeamMembershipState): Boolean =
        state is TeamMembershipState.ActiveMembership ||
            state is TeamMembershipState.PendingApproval

    /**
     * Applies a fresh successful refresh projection: a rejection for the
     * dismissed request id is treated as no accessible membership.
     */
    fun applyAuthoritative(
        loaded: TeamMembershipState,
        dismissedRequestId: String?,
    ): TeamMembershipState = when {
        // Only the rejection the user already dismissed is hidden; a rejection carrying any other
        // request id is still shown.
        loaded is TeamMembershipState.Rejected && loaded.requestId == dismissedRequestId ->
            TeamMembershipState.NoAccessibleMembership
        else -> loaded
    }

    /**
     * Only an active membership or a pending request has a realtime scope;
     * every other state observes nothing.
     */
    fun realtimeScope(state: TeamMembershipState): TeamRealtimeScope? = when (state) {
        is TeamMembershipState.ActiveMembership -> TeamRealtimeScope.ActiveTeam(state.team.id)
        is TeamMembershipState.PendingApproval -> TeamRealtimeScope.PendingRequest(state.requestId)
        else -> null
    }

    /**
     * Every event, including a subscription acknowledgement itself, triggers a
     * refresh.
     */
    fun shouldRefresh(event: TeamRealtimeEvent): Boolean = when (event) {
        // Listed exhaustively with no else branch, so adding an event constant fails compilation
        // until it is classified here.
        TeamRealtimeEvent.SUBSCRIBED,
        TeamRealtimeEvent.ROW_INSERTED,
        TeamRealtimeEvent.ROW_UPDATED,
        TeamRealtimeEvent.ROW_DELETED,
        TeamRealtimeEvent.ROW_SELECTED,
        -> true
    }

    /**
     * A refresh failure is reported for a session failure or when the current
     * state is not preserved on failure.
     */
    fun shouldShowRefreshFailure(
        state: TeamMembershipState,
        isSessionFailure: Boolean,
    ): Boolean = isSessionFailure || !preserveOnFailure(state)
}
