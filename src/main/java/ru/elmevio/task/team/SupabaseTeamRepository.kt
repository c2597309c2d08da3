/*
 * Serves team data from a Supabase backend. loadCurrentMembershipState reads the signed-in user's
 * membership, team, roles, leader assignments and profiles through table queries, and falls back
 * to a join-request RPC when no membership row exists. Every listing or mutating operation runs
 * inside rpcCall, which turns a tagged server error anywhere in the cause chain into
 * TeamRpcException and rethrows every other error unchanged. membershipChanges opens one realtime
 * channel per user and scope. It registers the table change flows before subscribing and removes
 * the channel in a non-cancellable finally block. The top-level helpers map realtime actions to
 * TeamRealtimeEvent values and log row metadata as events pass through.
 */
package ru.elmevio.task.team

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.HasOldRecord
import io.github.jan.supabase.realtime.HasRecord
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import ru.elmevio.task.auth.SupabaseClientProvider
import ru.elmevio.task.model.PlanningTimes
import ru.elmevio.task.model.planningTimesParameters

/**
 * Maps each PostgresAction subtype to its matching event. The when has no else branch, so it
 * compiles only while these four subtypes cover PostgresAction.
 */
internal fun PostgresAction.toTeamRealtimeEvent(): TeamRealtimeEvent =
    when (this) {
        is PostgresAction.Insert -> TeamRealtimeEvent.ROW_INSERTED
        is PostgresAction.Update -> TeamRealtimeEvent.ROW_UPDATED
        is PostgresAction.Delete -> TeamRealtimeEvent.ROW_DELETED
        is PostgresAction.Select -> TeamRealtimeEvent.ROW_SELECTED
    }

/**
 * Only UNSUBSCRIBED counts as retryable. Every other channel status returns false.
 */
internal fun shouldRetryRealtimeChannel(status: RealtimeChannel.Status): Boolean = status == RealtimeChannel.Status.UNSUBSCRIBED

/**
 * Runs the removal lambda and returns any exception it throws as a failed Result instead of
 * propagating it.
 */
internal suspend fun removeRealtimeChannel(remove: suspend () -> Unit): Result<Unit> =
    runCatching { remove() }

// Row id and team id of the change, taken from the new record when there is one, otherwise from the old one.
private fun PostgresAction.safeRealtimeMetadata(): Pair<String?, String?> {
    // HasRecord is tested first, so an action that carries both a new and an old record reports
    // the new one.
    val record =
        when (this) {
            is HasRecord -> record
            is HasOldRecord -> oldRecord
        }
    // A missing field or a nested object or array gives null. A JSON null also gives null through
    // contentOrNull.
    fun value(name: String): String? {
        val primitive = record[name] as? JsonPrimitive ?: return null
        return primitive.contentOrNull
    }
    // The first value is the row id and the second is the team id; asInvalidationSignals
    // destructures them in that order.
    return value("id") to value("team_id")
}

/**
 * Each action becomes its event type after one debug line naming the table, event, row id and team
 * id. An absent id is logged as "unavailable". Nothing runs until the flow is collected.
 */
internal fun Flow<PostgresAction>.asInvalidationSignals(table: String): Flow<TeamRealtimeEvent> =
    map { action: PostgresAction ->
        val event = action.toTeamRealtimeEvent()
        val (rowId, teamId) = action.safeRealtimeMetadata()
        RealtimeTelemetry.debug(
            "event received table=$table event=${event.name} rowId=${rowId ?: "unavailable"} teamId=${teamId ?: "unavailable"}"
        )
        event
    }

/**
 * The client defaults to the shared provider client. previewTeamInvitationCall uses the provider's
 * public client instead.
 */
class SupabaseTeamRepository(
    internal val client: SupabaseClient = SupabaseClientProvider.client,
) : TeamRepository {
    /**
     * Throws IllegalArgumentException when no user is signed in. The queries run one after
     * another: membership, team, roles, leader assignments, active members, all profiles, then the
     * admin-only lists. Each early return skips every query after it.
     */
    override suspend fun loadCurrentMembershipState(): TeamMembershipState {
        val userId = requireNotNull(client.auth.currentUserOrNull()?.id) {
            "Authenticated Supabase user is unavailable"
        }
        // limit(1) with no ordering keeps a single membership row, so a user with rows in several
        // teams gets whichever row the server returns first.
        val membership = client.from("team_members")
            .select(Columns.ALL) {
                filter { eq("user_id", userId) }
                limit(1)
            }
            .decodeList<TeamMemberRow>()
            .firstOrNull()
            ?: run {
                // Runs only when the user has no membership row. "pending" needs both requestId
                // and teamId, and "rejected" needs requestId; a missing value makes requireNotNull
                // throw. Any other status value maps to NoAccessibleMembership.
                val requestState = client.postgrest.rpc(
                    function = "get_my_join_request_state",
                ).decodeAs<MyJoinRequestStateResponse>()
                return when (requestState.status) {
                    "pending" -> TeamMembershipState.PendingApproval(
                        requestId = requireNotNull(requestState.requestId),
                        teamId = requireNotNull(requestState.teamId),
                        teamName = requestState.teamName.orEmpty(),
                    )
                    "rejected" -> TeamMembershipState.Rejected(
                        requestId = requireNotNull(requestState.requestId),
                        teamName = requestState.teamName.orEmpty(),
                    )
                    else -> TeamMembershipState.NoAccessibleMembership
                }
            }
        // An inactive membership ends here, before the team is read.
        if (!membership.isActive) {
            return TeamMembershipState.AccessUnavailable(
                message = "Участие в команде приостановлено.",
            )
        }
        val team = client.from("teams")
            .select(Columns.ALL) {
                filter { eq("id", membership.teamId) }
                limit(1)
            }
            .decodeList<TeamRow>()
            .firstOrNull()
            ?: return TeamMembershipState.AccessUnavailable("Команда недоступна или неактивна.")
        // The comparison is exact and case-sensitive, so any status other than "active" blocks
        // access.
        if (team.status != ACTIVE_STATUS) {
            return TeamMembershipState.AccessUnavailable("Команда временно неактивна.")
        }
        // The zone name is parsed only to validate it. If ZoneId.of throws for an unknown or
        // malformed id, the user gets AccessUnavailable instead of a failure later when the zone
        // is used.
        if (runCatching { ZoneId.of(team.timezoneName) }.isFailure) {
            return TeamMembershipState.AccessUnavailable(
                "Часовой пояс команды не поддерживается этой версией приложения.",
            )
        }
        // One query fetches every role row of the team. The current user's roles and the admin and
        // leader id sets are all derived from it in memory.
        val rolesRows = client.from("team_member_roles")
            .select(Columns.ALL) { filter { eq("team_id", membership.teamId) } }
            .decodeList<TeamRoleRow>()
        // mapNotNull drops role strings that TeamRole does not recognise, so an unknown role never
        // reaches currentRoles. adminIds and leaderIds compare the raw wire values instead.
        val currentRoles = rolesRows
            .filter { it.userId == userId }
            .mapNotNull { TeamRole.fromWireValue(it.role) }
            .toSet()
        val adminIds = rolesRows
            .filter { it.role == TeamRole.ADMIN.wireValue }
            .map { it.userId }
            .toSet()
        val leaderIds = rolesRows
            .filter { it.role == TeamRole.LEADER.wireValue }
            .map { it.userId }
            .toSet()
        // Builds a map from leader id to the set of that leader's member ids. For example, rows
        // (L1,M1), (L1,M2), (L2,M1) give {L1={M1,M2}, L2={M1}}. A leader with no rows is absent
        // from the map.
        val assignments = client.from("leader_members")
            .select(Columns.ALL) { filter { eq("team_id", membership.teamId) } }
            .decodeList<LeaderMemberRow>()
            .groupBy({ it.leaderId }, { it.memberId })
            .mapValues { it.value.toSet() }
        val activeRows = client.from("team_members")
            .select(Columns.ALL) {
                filter {
                    eq("team_id", membership.teamId)
                    eq("is_active", true)
                }
            }
            .decodeList<TeamMemberRow>()
        // linkedSetOf removes duplicate ids and keeps query order. The set is used only to test
        // which profiles are active.
        val activeIds = activeRows.mapTo(linkedSetOf()) { it.userId }
        // Every profile the query returns is mapped, including inactive ones; the full list is
        // passed on as knownProfiles.
        val rawMembers = client.from("profiles")
            .select(Columns.ALL)
            .decodeList<TeamProfileRow>()
            .map { profile ->
                TeamMemberSummary(
                    id = profile.id,
                    surname = profile.surname.orEmpty().ifBlank { "Член команды" },
                    email = profile.email.orEmpty(),
                    phone = profile.phone.orEmpty(),
                    birthday = profile.birthday,
                    isActive = profile.id in activeIds,
                    avatarPath = profile.avatarPath,
                    deletedAt = profile.deletedAt,
                )
            }
        // compareByDescending puts true before false, so the current user always comes first. The
        // rest sort by surname, ignoring case: "Zed" (current user), "bob", "Anna" becomes Zed,
        // Anna, bob.
        val members = rawMembers
            .filter { it.isActive }
            .sortedWith(compareByDescending<TeamMemberSummary> { it.id == userId }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.surname })
        // The admin-only RPCs are called only when ADMIN is among the current roles; other users
        // get empty lists. Both calls go through rpcCall, so a TeamRpcException from them
        // propagates out of this method.
        val pending = if (TeamRole.ADMIN in currentRoles) listPendingJoinRequestsAdmin() else emptyList()
        return TeamMembershipState.ActiveMembership(
            team = TeamSummary(
                id = team.id,
                name = team.name,
                status = team.status,
                createdBy = team.createdBy,
                timezoneName = team.timezoneName,
                timeTrackingEnabled = team.timeTrackingEnabled,
            ),
            roles = currentRoles,
            members = members,
            pendingJoinRequests = pending,
            invitations = if (TeamRole.ADMIN in currentRoles) listTeamInvitations() else emptyList(),
            currentUserId = userId,
            adminIds = adminIds,
            leaderIds = leaderIds,
            leaderMemberIds = assignments,
            knownProfiles = rawMembers,
        )
    }

    /**
     * Each RPC wrapper sends named JSON parameters and decodes the reply into the declared result
     * type. The parameter names must match the server function's argument names.
     */
    override suspend fun createTeam(name: String): CreateTeamResult =
        rpcCall { client.postgrest.rpc("create_team", buildJsonObject { put("team_name", name) }).decodeAs() }

    override suspend fun renameTeam(name: String): RenameTeamResult =
        rpcCall { client.postgrest.rpc("rename_team", buildJsonObject { put("new_name", name) }).decodeAs() }

    override suspend fun updateMyProfile(surname: String, phone: String, birthday: String?): UpdateMyProfileResult =
        rpcCall {
            client.postgrest.rpc("update_my_profile", buildJsonObject {
                put("new_surname", surname)
                put("new_phone", phone)
                // A null birthday is written as JSON null rather than being left out.
                put("new_birthday", birthday)
            }).decodeAs()
        }

    override suspend fun deleteMyAccount(): DeleteMyAccountResult =
        rpcCall {
            // check throws IllegalStateException when deleted is false. rpcCall then rethrows it
            // unchanged, because its message carries no ELMEVIO_ tag.
            client.postgrest.rpc("delete_my_account").decodeAs<DeleteMyAccountResult>().also {
                check(it.deleted) { "Account deletion was not confirmed" }
            }
        }

    /**
     * validated() runs on the decoded times before they are returned. Anything it throws passes
     * through rpcCall.
     */
    override suspend fun getMyPlanningTimes(): PlanningTimes =
        rpcCall { client.postgrest.rpc("get_my_planning_times").decodeAs<PlanningTimes>().validated() }

    override suspend fun setMyPlanningTimes(value: PlanningTimes): PlanningTimes =
        rpcCall {
            client.postgrest
                .rpc("set_my_planning_preferences", planningTimesParameters(value))
                .decodeAs<PlanningTimes>()
                .validated()
        }

    /**
     * Unwraps the requests list from the response object and copies three fields of each row into
     * the domain type.
     */
    override suspend fun listPendingJoinRequestsAdmin(): List<PendingTeamJoinRequest> =
        rpcCall {
            client.postgrest.rpc("list_pending_join_requests_admin").decodeAs<ListPendingJoinRequestsAdminResponse>().requests
                .map { row ->
                    PendingTeamJoinRequest(
                        requestId = row.requestId,
                        displayName = row.displayName,
                        createdAt = row.createdAt,
                    )
                }
        }

    /**
     * Approve and reject share decideJoinRequest and differ only in the function name.
     */
    override suspend fun approveJoinRequest(requestId: String): JoinRequestDecisionResult =
        decideJoinRequest("approve_join_request", requestId)

    override suspend fun rejectJoinRequest(requestId: String): JoinRequestDecisionResult =
        decideJoinRequest("reject_join_request", requestId)

    /**
     * The four role changes differ only in the RPC name. Each sends the target as target_user_id.
     */
    override suspend fun grantAdmin(userId: String): TeamRoleChangeResult =
        changeMemberRole("grant_admin", userId)

    override suspend fun revokeAdmin(userId: String): TeamRoleChangeResult =
        changeMemberRole("revoke_admin", userId)

    override suspend fun grantLeader(userId: String): TeamRoleChangeResult =
        changeMemberRole("grant_leader", userId)

    override suspend fun revokeLeader(userId: String): TeamRoleChangeResult =
        changeMemberRole("revoke_leader", userId)

    /**
     * Assign and remove share changeLeaderMember and differ only in the RPC name.
     */
    override suspend fun assignLeaderMember(
        leaderId: String,
        memberId: String,
    ): LeaderMemberChangeResult = changeLeaderMember("assign_leader_member", leaderId, memberId)

    override suspend fun removeLeaderMember(
        leaderId: String,
        memberId: String,
    ): LeaderMemberChangeResult = changeLeaderMember("remove_leader_member", leaderId, memberId)

    override suspend fun createTeamInvitation(): CreateTeamInvitationResult =
        rpcCall { client.postgrest.rpc("create_team_invitation").decodeAs() }

    /**
     * Delegates to the extension, which calls through the public client rather than this
     * repository's client. rpcCall still applies the error mapping.
     */
    override suspend fun previewTeamInvitation(token: String): TeamInvitationPreview =
        rpcCall { previewTeamInvitationCall(token) }

    override suspend fun loadInvitationRequest(invitationId: String): InvitationRequestState =
        rpcCall { client.postgrest.rpc("get_my_invitation_request", buildJsonObject { put("invitation_id", invitationId) }).decodeAs() }

    override suspend fun submitJoinRequestByInvitation(token: String): SubmitInvitationJoinRequestResult =
        rpcCall { client.postgrest.rpc("submit_join_request_by_invitation", buildJsonObject { put("invite_token", token) }).decodeAs() }

    /**
     * The decoded RotateInvitationResult is discarded. A reply that does not match the type still
     * fails decoding.
     */
    override suspend fun rotateTeamInvitation() {
        rpcCall { client.postgrest.rpc("rotate_team_invitation").decodeAs<RotateInvitationResult>() }
    }

    /**
     * Each collection opens its own channel. The flow emits SUBSCRIBED once the server confirms
     * the subscription, carries the events the collectors forward, and stays open until it is
     * cancelled or a child fails.
     */
    override fun membershipChanges(scope: TeamRealtimeScope): Flow<TeamRealtimeEvent> = channelFlow {
        val userId = requireNotNull(client.auth.currentUserOrNull()?.id) {
            "Authenticated Supabase user is unavailable"
        }
        // The topic includes the user id and the scope key, so different scopes use different
        // topics.
        val channelName = "membership-$userId-${scope.channelKey}"
        val channel = client.realtime.channel(channelName)
        // Used only in the log line below; the real filters are set on each change flow.
        val filterSummary = when (scope) {
            is TeamRealtimeScope.ActiveTeam -> "team_id=eq.${scope.teamId}"
            is TeamRealtimeScope.PendingRequest -> "request_id=${scope.requestId};user_id=$userId"
        }
        RealtimeTelemetry.debug(
            "channel created identity=${System.identityHashCode(channel)} " +
                "topic=${channel.topic} userId=$userId scope=${scope.channelKey} filters=$filterSummary",
        )
        // For an active team this listens to all of the team's join requests. For a pending
        // request it listens only to that request's row, by id.
        val joinRequests = channel.postgresChangeFlow<PostgresAction>("public") {
            table = "join_requests"
            when (scope) {
                is TeamRealtimeScope.ActiveTeam -> filter(
                    column = "team_id",
                    operator = FilterOperator.EQ,
                    value = scope.teamId,
                )
                is TeamRealtimeScope.PendingRequest -> filter(
                    column = "id",
                    operator = FilterOperator.EQ,
                    value = scope.requestId,
                )
            }
        }
        // For a pending request this filters by the current user instead of by team.
        val teamMembers = channel.postgresChangeFlow<PostgresAction>("public") {
            table = "team_members"
            when (scope) {
                is TeamRealtimeScope.ActiveTeam -> filter(
                    column = "team_id",
                    operator = FilterOperator.EQ,
                    value = scope.teamId,
                )
                is TeamRealtimeScope.PendingRequest -> filter(
                    column = "user_id",
                    operator = FilterOperator.EQ,
                    value = userId,
                )
            }
        }
        // tasks is null outside an active team, and RelatedChangesCollector receives null in that
        // case.
        val tasks = if (scope is TeamRealtimeScope.ActiveTeam) {
            channel.postgresChangeFlow<PostgresAction>("public") {
                table = "tasks"
                filter(
                    column = "team_id",
                    operator = FilterOperator.EQ,
                    value = scope.teamId,
                )
            }
        } else null
        // For an active team, four task-related tables plus the team's own row are watched, each
        // logged through asInvalidationSignals. For a pending request the list is empty.
        val invalidationTables = if (scope is TeamRealtimeScope.ActiveTeam) {
            listOf("task_authorizations", "task_messages", "task_events", "task_time_entries")
                .map { table ->
                    channel.postgresChangeFlow<PostgresAction>("public") {
                        this.table = table
                        filter(
                            column = "team_id",
                            operator = FilterOperator.EQ,
                            value = scope.teamId,
                        )
                    }.asInvalidationSignals(table)
                } + channel.postgresChangeFlow<PostgresAction>("public") {
                    table = "teams"
                    filter(
                        column = "id",
                        operator = FilterOperator.EQ,
                        value = scope.teamId,
                    )
                }.asInvalidationSignals("teams")
        } else emptyList()
        // Every change flow above is declared on the channel before subscribe runs. supabase-kt
        // sends the postgres change configuration when it joins, so flows declared later would not
        // be registered.
        val membershipCollector = launch {
            RelatedChangesCollector(joinRequests, teamMembers, tasks, invalidationTables, this@channelFlow).collectAll()
        }
        // Runs alongside the subscription and receives the repository, the channel and the user
        // id.
        val connectionCollector = launch { GlobalStatusWatcher(this@SupabaseTeamRepository, channel, userId).watch() }
        var channelWatcher: Job? = null
        try {
            RealtimeTelemetry.debug("setAuth start topic=${channel.topic} userId=$userId")
            // The realtime auth token is refreshed before subscribing, so the join uses the
            // current session.
            client.realtime.setAuth()
            RealtimeTelemetry.debug("setAuth complete topic=${channel.topic} userId=$userId")
            RealtimeTelemetry.debug("subscribe start topic=${channel.topic}")
            // Suspends until the server confirms the subscription. A failure here goes to the
            // catch block, with channelWatcher still null.
            channel.subscribe(blockUntilSubscribed = true)
            RealtimeTelemetry.debug("SUBSCRIBED topic=${channel.topic}")
            send(TeamRealtimeEvent.SUBSCRIBED)
            // The status watcher starts only after a successful subscription, which is why
            // channelWatcher is nullable and cancelled with ?. below.
            channelWatcher = launch { MembershipStatusWatcher(channel, this@channelFlow).watch() }
            // Keeps the producer alive. The flow ends only through cancellation or an exception
            // from a child.
            awaitCancellation()
        } catch (error: Throwable) {
            // Cancellation is logged at debug level and any other error as a warning. Both are
            // rethrown, so the flow ends the same way it would without logging.
            if (error is CancellationException) {
                RealtimeTelemetry.debug("channel collection cancelled topic=${channel.topic}")
            } else {
                RealtimeTelemetry.warning("channel failure topic=${channel.topic} type=${error::class.simpleName}", error)
            }
            throw error
        } finally {
            // The children are cancelled before removal, so none of them keeps using a channel
            // that is being removed.
            channelWatcher?.cancel()
            connectionCollector.cancel()
            membershipCollector.cancel()
            // The scope is already cancelled when this runs, so without NonCancellable the
            // suspending removal would be cancelled at once.
            withContext(NonCancellable) {
                ChannelRemovalLogger(this@SupabaseTeamRepository, channel).removeLogged()
            }
        }
    }

    /**
     * Each status string is converted through TeamInvitationStatus.fromWireValue.
     */
    override suspend fun listTeamInvitations(): List<TeamInvitationSummary> = rpcCall {
        client.postgrest.rpc("list_team_invitations").decodeAs<ListTeamInvitationsResponse>().invitations
            .map { row ->
                TeamInvitationSummary(
                    id = row.invitationId,
                    status = TeamInvitationStatus.fromWireValue(row.status),
                    createdAt = row.createdAt,
                    expiresAt = row.expiresAt,
                    revokedAt = row.revokedAt,
                    usedAt = row.usedAt,
                )
            }
    }

    /**
     * The decoded RevokeInvitationResult is discarded; only a decoding or server error reaches the
     * caller.
     */
    override suspend fun revokeTeamInvitation(invitationId: String) {
        rpcCall {
            client.postgrest.rpc(
                function = "revoke_team_invitation",
                parameters = buildJsonObject { put("invitation_id", invitationId) },
            ).decodeAs<RevokeInvitationResult>()
        }
    }

    private suspend fun decideJoinRequest(functionName: String, requestId: String): JoinRequestDecisionResult =
        rpcCall {
            client.postgrest.rpc(functionName, buildJsonObject { put("request_id", requestId) })
                .decodeAs()
        }

    private suspend fun changeMemberRole(
        functionName: String,
        targetUserId: String,
    ): TeamRoleChangeResult = rpcCall {
        client.postgrest.rpc(
            functionName,
            buildJsonObject { put("target_user_id", targetUserId) },
        ).decodeAs()
    }

    private suspend fun changeLeaderMember(
        functionName: String,
        leaderUserId: String,
        memberUserId: String,
    ): LeaderMemberChangeResult = rpcCall {
        client.postgrest.rpc(
            functionName,
            buildJsonObject {
                put("leader_user_id", leaderUserId)
                put("member_user_id", memberUserId)
            },
        ).decodeAs()
    }

    // Turns server errors tagged ELMEVIO_<CODE> anywhere in the cause chain into TeamRpcException.
    private suspend fun <T> rpcCall(block: suspend () -> T): T {
        try {
            return block()
        } catch (error: Throwable) {
            // Cancellation is rethrown first, so it is never turned into a business error.
            if (error is CancellationException) throw error
            // Walks the error, then its cause, and so on until a cause is null; the first message
            // with a match wins. For example, an outer "HTTP 400" whose cause says
            // "ELMEVIO_TEAM_FULL details" gives TEAM_FULL. If nothing matches, the original error
            // is rethrown.
            val code = generateSequence(error) { it.cause }
                .mapNotNull { throwable ->
                    BUSINESS_ERROR_PATTERN.find(throwable.message.orEmpty())?.groupValues?.getOrNull(1)
                }
                .firstOrNull() ?: throw error
            // The original error is kept as the cause of the new exception.
            throw TeamRpcException(TeamBusinessErrorCode.fromWireValue(code), error)
        }
    }

    private companion object {
        /**
         * Compared exactly against the team row's status.
         */
        const val ACTIVE_STATUS = "active"
        /**
         * The code is the uppercase letters and underscores that follow "ELMEVIO_".
         */
        val BUSINESS_ERROR_PATTERN = Regex("ELMEVIO_([A-Z_]+)")
    }
}
