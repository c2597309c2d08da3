// Local stand-in for the Supabase backend, written from the app's callers (team/SupabaseTeamRepository,
// invitation/): the team functions (create, rename, profile, planning times, account deletion,
// invitations, join requests, roles, leader assignments), each doing its effect on the stored data.
// Result objects use the camelCase keys of the app's @Serializable classes.
package stubs.supabase

import java.time.Duration
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

/** The caller's active team membership, or the business error the functions give without one. */
fun Store.myTeam(uid: String): Team {
    val member = members.firstOrNull { it.userId == uid && it.isActive } ?: fail("NOT_TEAM_MEMBER")
    val team = teams.getValue(member.teamId)
    if (team.status != "active") fail("TEAM_INACTIVE")
    return team
}

fun Store.adminTeam(uid: String): Team = myTeam(uid).also { if (!hasRole(it.id, uid, "admin")) fail("NOT_ADMIN") }

private fun Store.completeProfile(uid: String): Profile {
    val profile = profiles[uid] ?: fail("PROFILE_NOT_FOUND")
    if (profile.deletedAt != null) fail("ACCOUNT_DELETED")
    if (profile.surname.isNullOrBlank()) fail("PROFILE_INCOMPLETE")
    return profile
}

private fun teamName(raw: String?): String = raw?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 } ?: fail("INVALID_TEAM_NAME")

private fun Store.addMember(teamId: String, userId: String) {
    val existing = members.firstOrNull { it.teamId == teamId && it.userId == userId }
    if (existing != null) {
        existing.isActive = true; existing.deactivatedAt = null; existing.updatedAt = now()
        changed("team_members", "UPDATE", existing.row())
    } else {
        val m = Member(teamId, userId, now())
        members += m
        changed("team_members", "INSERT", m.row())
    }
}

private fun Store.grant(teamId: String, userId: String, role: String, by: String): Boolean {
    if (hasRole(teamId, userId, role)) return false
    val r = Role(teamId, userId, role, by, now())
    roles += r
    changed("team_member_roles", "INSERT", r.row())
    changed("team_members", "UPDATE", members.first { it.teamId == teamId && it.userId == userId }.row())
    return true
}

private fun Store.revoke(teamId: String, userId: String, role: String): Boolean {
    val r = roles.firstOrNull { it.teamId == teamId && it.userId == userId && it.role == role } ?: return false
    roles -= r
    if (role == "leader") leaderMembers.removeIf { it.teamId == teamId && it.leaderId == userId }
    changed("team_member_roles", "DELETE", r.row())
    members.firstOrNull { it.teamId == teamId && it.userId == userId }?.let { changed("team_members", "UPDATE", it.row()) }
    return true
}

private fun Store.activeAdmins(teamId: String) = roles.filter { it.teamId == teamId && it.role == "admin" && activeMember(teamId, it.userId) }.map { it.userId }

private fun Store.invitationByToken(token: String?): Invitation {
    val inv = invitations.firstOrNull { it.token == token } ?: fail("INVITATION_NOT_FOUND")
    when (inv.status()) {
        "revoked" -> fail("INVITATION_REVOKED")
        "used" -> fail("INVITATION_ALREADY_USED")
        "expired" -> fail("INVITATION_EXPIRED")
    }
    if (teams[inv.teamId]?.status != "active") fail("TEAM_INACTIVE")
    return inv
}

private fun Store.newInvitation(team: Team): Invitation {
    invitations.filter { it.teamId == team.id && it.status() == "active" }.forEach { it.revokedAt = now() }
    return Invitation(newId(), team.id, randomHex(32), now(), now().plus(Duration.ofDays(7))).also { invitations += it }
}

private fun planning(p: Profile) = obj("morningMinutes" to p.morning, "dayMinutes" to p.day, "eveningMinutes" to p.evening,
    "version" to p.planningVersion, "delegatedPrivate" to p.delegatedPrivate)

private fun Store.decide(c: RpcCall, approve: Boolean): JsonObject {
    val uid = c.uid()
    val request = joinRequests.firstOrNull { it.id == c.str("request_id") } ?: fail("JOIN_REQUEST_NOT_FOUND")
    if (!activeMember(request.teamId, uid)) fail("NOT_TEAM_MEMBER")
    if (!hasRole(request.teamId, uid, "admin")) fail("NOT_ADMIN")
    if (request.status != "pending") fail("JOIN_REQUEST_NOT_PENDING")
    if (approve && members.any { it.userId == request.userId && it.isActive }) fail("ALREADY_TEAM_MEMBER")
    request.status = if (approve) "approved" else "rejected"
    request.decidedAt = now()
    request.decidedBy = uid
    if (approve) {
        addMember(request.teamId, request.userId)
        // The invitation has admitted its member: it is used from now on.
        invitations.firstOrNull { it.id == request.invitationId }?.let { if (it.usedAt == null) it.usedAt = now() }
    }
    changed("join_requests", "UPDATE", request.row())
    return obj("requestId" to request.id, "status" to request.status, "teamId" to request.teamId, "userId" to request.userId)
}

private fun Store.roleChange(c: RpcCall, role: String, grant: Boolean): JsonObject {
    val uid = c.uid()
    val team = adminTeam(uid)
    val target = c.str("target_user_id") ?: fail("NOT_TEAM_MEMBER")
    val member = members.firstOrNull { it.teamId == team.id && it.userId == target } ?: fail("NOT_TEAM_MEMBER")
    if (!member.isActive) fail("MEMBER_INACTIVE")
    if (!grant && role == "admin" && hasRole(team.id, target, "admin") && activeAdmins(team.id).size <= 1) fail("LAST_ADMIN")
    val changed = if (grant) grant(team.id, target, role, uid) else revoke(team.id, target, role)
    return obj("teamId" to team.id, "userId" to target, "role" to role, "changed" to changed)
}

private fun Store.leaderChange(c: RpcCall, assign: Boolean): JsonObject {
    val team = adminTeam(c.uid())
    val leader = c.str("leader_user_id").orEmpty()
    val member = c.str("member_user_id").orEmpty()
    val pair = LeaderMember(team.id, leader, member)
    val changed = if (assign) {
        if (leader == member || !hasRole(team.id, leader, "leader") || !activeMember(team.id, leader) || !activeMember(team.id, member)) {
            fail("INVALID_LEADER_ASSIGNMENT")
        }
        if (pair in leaderMembers) false else leaderMembers.add(pair)
    } else leaderMembers.remove(pair)
    if (changed) changed("team_members", "UPDATE", members.first { it.teamId == team.id && it.userId == member }.row())
    return obj("teamId" to team.id, "leaderId" to leader, "memberId" to member, "changed" to changed)
}

val teamRpcs: Map<String, Rpc> = mapOf(
    "create_team" to { c ->
        val uid = c.uid()
        completeProfile(uid)
        val name = teamName(c.str("team_name"))
        if (members.any { it.userId == uid && it.isActive }) fail("ALREADY_TEAM_MEMBER")
        if (joinRequests.any { it.userId == uid && it.status == "pending" }) fail("PENDING_JOIN_REQUEST_EXISTS")
        val team = Team(newId(), name, uid, now())
        teams[team.id] = team
        changed("teams", "INSERT", team.row())
        addMember(team.id, uid)
        grant(team.id, uid, "admin", uid)
        obj("teamId" to team.id, "name" to team.name, "status" to team.status)
    },
    "rename_team" to { c ->
        val team = adminTeam(c.uid())
        team.name = teamName(c.str("new_name"))
        team.updatedAt = now()
        changed("teams", "UPDATE", team.row())
        obj("teamId" to team.id, "name" to team.name, "status" to team.status)
    },
    "update_my_profile" to { c ->
        val uid = c.uid()
        val profile = profiles[uid] ?: fail("PROFILE_NOT_FOUND")
        val surname = c.str("new_surname")?.trim().orEmpty()
        val phone = c.str("new_phone")?.trim().orEmpty()
        val birthday = c.str("new_birthday")
        if (surname.isEmpty() || surname.length > 100 || phone.length > 30) fail("INVALID_PROFILE")
        if (birthday != null && runCatching { LocalDate.parse(birthday) }.getOrNull()?.isAfter(LocalDate.now()) != false) fail("INVALID_PROFILE")
        profile.surname = surname
        profile.phone = phone
        profile.birthday = birthday
        members.filter { it.userId == uid }.forEach { changed("team_members", "UPDATE", it.row()) }
        obj("userId" to uid, "surname" to surname, "phone" to phone, "birthday" to birthday)
    },
    "delete_my_account" to { c ->
        val uid = c.uid()
        val profile = profiles[uid] ?: fail("PROFILE_NOT_FOUND")
        if (profile.deletedAt != null) return@to obj("deleted" to true, "alreadyDeleted" to true)
        members.filter { it.userId == uid && it.isActive }.forEach { m ->
            val othersActive = members.any { it.teamId == m.teamId && it.userId != uid && it.isActive }
            if (othersActive && activeAdmins(m.teamId) == listOf(uid)) fail("LAST_ADMIN")
        }
        // Tasks the account still has to accept go to their creators; nobody left to take one over is refused.
        tasks.values.filter { it.deletedAt == null && it.status != "completed" && it.approverId == uid }.forEach { t ->
            if (t.creatorId == uid) fail("APPROVER_REPLACEMENT_UNAVAILABLE")
            // If a later task in this loop was created by the account itself, fail stops the call
            // after earlier tasks have already lost their approver, had their version raised and
            // been announced as changed. This stub keeps those partial changes. A Supabase RPC
            // differs here: PostgREST runs each call in one transaction, and a raised error rolls
            // the whole call back.
            t.approverId = null; t.version++
            changed("tasks", "UPDATE", t.record())
        }
        profile.deletedAt = now()
        members.filter { it.userId == uid && it.isActive }.forEach { m ->
            m.isActive = false; m.deactivatedAt = now(); m.updatedAt = now()
            if (members.none { it.teamId == m.teamId && it.isActive }) teams[m.teamId]?.status = "inactive"
            roles.filter { it.teamId == m.teamId && it.userId == uid }.forEach { revoke(m.teamId, uid, it.role) }
            leaderMembers.removeIf { it.teamId == m.teamId && it.memberId == uid }
            changed("team_members", "UPDATE", m.row())
        }
        joinRequests.filter { it.userId == uid && it.status == "pending" }.forEach { it.status = "cancelled"; changed("join_requests", "UPDATE", it.row()) }
        sessions.entries.removeIf { it.value == uid }
        registrations.values.removeIf { it.userId == uid }
        obj("deleted" to true, "alreadyDeleted" to false)
    },
    "get_my_planning_times" to { c -> planning(profiles[c.uid()] ?: fail("PROFILE_NOT_FOUND")) },
    "set_my_planning_preferences" to { c ->
        val profile = profiles[c.uid()] ?: fail("PROFILE_NOT_FOUND")
        if (c.long("expected_version") != profile.planningVersion) fail("VERSION_CONFLICT")
        val minutes = listOf("morning_minutes", "day_minutes", "evening_minutes").map { c.long(it)?.toInt() ?: -1 }
        if (minutes.any { it !in 0..1439 }) fail("INVALID_TIME")
        profile.morning = minutes[0]; profile.day = minutes[1]; profile.evening = minutes[2]
        profile.delegatedPrivate = c.bool("delegated_private") ?: profile.delegatedPrivate
        profile.planningVersion++
        planning(profile)
    },
    "create_team_invitation" to { c ->
        val team = adminTeam(c.uid())
        val inv = newInvitation(team)
        obj("invitationId" to inv.id, "token" to inv.token, "expiresAt" to iso(inv.expiresAt), "teamId" to team.id, "teamName" to team.name)
    },
    "rotate_team_invitation" to { c ->
        val team = adminTeam(c.uid())
        val had = invitations.any { it.teamId == team.id && it.status() == "active" }
        newInvitation(team)
        obj("rotated" to had)
    },
    "revoke_team_invitation" to { c ->
        val team = adminTeam(c.uid())
        val inv = invitations.firstOrNull { it.id == c.str("invitation_id") && it.teamId == team.id } ?: fail("INVITATION_NOT_FOUND")
        if (inv.usedAt != null) fail("INVITATION_ALREADY_USED")
        val revoked = inv.revokedAt == null
        if (revoked) inv.revokedAt = now()
        obj("invitationId" to inv.id, "revoked" to revoked)
    },
    "list_team_invitations" to { c ->
        val team = adminTeam(c.uid())
        obj("teamId" to team.id, "invitations" to invitations.filter { it.teamId == team.id }.map {
            obj("invitationId" to it.id, "createdAt" to iso(it.createdAt), "expiresAt" to iso(it.expiresAt),
                "revokedAt" to iso(it.revokedAt), "usedAt" to iso(it.usedAt), "status" to it.status())
        })
    },
    "preview_team_invitation" to { c ->
        val inv = invitationByToken(c.str("invite_token"))
        obj("invitationId" to inv.id, "teamName" to teams.getValue(inv.teamId).name, "status" to inv.status(),
            "expiresAt" to iso(inv.expiresAt), "teamId" to inv.teamId)
    },
    "submit_join_request_by_invitation" to { c ->
        val uid = c.uid()
        completeProfile(uid)
        val inv = invitationByToken(c.str("invite_token"))
        if (members.any { it.userId == uid && it.isActive }) fail("ALREADY_TEAM_MEMBER")
        if (joinRequests.any { it.userId == uid && it.status == "pending" }) fail("PENDING_JOIN_REQUEST_EXISTS")
        val request = JoinRequest(newId(), inv.teamId, uid, inv.id, now())
        joinRequests += request
        changed("join_requests", "INSERT", request.row())
        obj("requestId" to request.id, "teamId" to request.teamId, "status" to request.status, "invitationId" to inv.id)
    },
    "get_my_invitation_request" to { c ->
        val uid = c.uid()
        val request = joinRequests.lastOrNull { it.userId == uid && it.invitationId == c.str("invitation_id") }
        if (request == null || request.status !in setOf("pending", "approved", "rejected")) obj("status" to "none") else obj("status" to request.status,
            "requestId" to request.id, "teamId" to request.teamId, "teamName" to teams[request.teamId]?.name, "invitationId" to request.invitationId)
    },
    "get_my_join_request_state" to { c ->
        val uid = c.uid()
        val request = joinRequests.lastOrNull { it.userId == uid }
        when {
            request == null || request.status !in setOf("pending", "rejected") -> obj("status" to "none")
            else -> obj("status" to request.status, "requestId" to request.id, "teamId" to request.teamId,
                "teamName" to teams[request.teamId]?.name, "createdAt" to iso(request.createdAt))
        }
    },
    "list_pending_join_requests_admin" to { c ->
        val team = adminTeam(c.uid())
        obj("teamId" to team.id, "requests" to joinRequests.filter { it.teamId == team.id && it.status == "pending" }.map {
            obj("requestId" to it.id, "displayName" to (profiles[it.userId]?.displayName() ?: "—"), "createdAt" to iso(it.createdAt))
        })
    },
    "approve_join_request" to { c -> decide(c, true) },
    "reject_join_request" to { c -> decide(c, false) },
    "grant_admin" to { c -> roleChange(c, "admin", true) },
    "revoke_admin" to { c -> roleChange(c, "admin", false) },
    "grant_leader" to { c -> roleChange(c, "leader", true) },
    "revoke_leader" to { c -> roleChange(c, "leader", false) },
    "assign_leader_member" to { c -> leaderChange(c, true) },
    "remove_leader_member" to { c -> leaderChange(c, false) },
)
