/*
 * Checks two rule functions without a UI or server: TeamRoleManagementPolicy's decisions on admin,
 * leader and leader-member changes, and taskBusinessError's mapping of an SQL state and message to
 * a TeamBusinessErrorCode. The team helper fixes the current user as "a" and knows profiles "a",
 * "b" and "c", so each case varies only the role sets.
 */
package ru.elmevio.task.team

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Rules the team jobs rest on (business errors, T5 roles), without a server. */
class TeamRulesTest {
    /**
     * Members, requests and invitations stay empty, so every decision rests only on the roles, the
     * admin and leader sets, the assignments and knownProfiles.
     */
    private fun team(roles: Set<TeamRole>, admins: Set<String>, leaders: Set<String> = emptySet(), assigned: Map<String, Set<String>> = emptyMap()) =
        TeamMembershipState.ActiveMembership(
            team = TeamSummary("t", "Team", "active"),
            roles = roles,
            members = emptyList(),
            pendingJoinRequests = emptyList(),
            invitations = emptyList(),
            currentUserId = "a",
            adminIds = admins,
            leaderIds = leaders,
            leaderMemberIds = assigned,
            knownProfiles = listOf("a", "b", "c").map { TeamMemberSummary(it, it) },
        )

    @Test
    fun rolePolicyGuardsTheLastAdminSubordinatesAndNonAdmins() {
        val admin = team(setOf(TeamRole.ADMIN), admins = setOf("a"), leaders = setOf("b"), assigned = mapOf("b" to setOf("c")))
        // "a" is the only admin, so revoking its role (false) is refused, while granting admin to
        // the leader "b" is allowed.
        assertEquals(TeamRoleActionDecision.LAST_ACTIVE_ADMIN, TeamRoleManagementPolicy.adminDecision(admin, "a", false))
        assertEquals(TeamRoleActionDecision.ALLOWED, TeamRoleManagementPolicy.adminDecision(admin, "b", true))
        // "c" already sits under leader "b", so "c" cannot become a leader.
        assertEquals(TeamRoleActionDecision.LEADER_CANNOT_BE_SUBORDINATE, TeamRoleManagementPolicy.leaderDecision(admin, "c", true))
        assertEquals(TeamRoleActionDecision.NO_CHANGE, TeamRoleManagementPolicy.leaderMemberDecision(admin, "b", "c", true))
        assertEquals(TeamRoleActionDecision.MEMBER_UNAVAILABLE, TeamRoleManagementPolicy.leaderMemberDecision(admin, "c", "b", true))
        // A deleted admin's role can be revoked while another active admin remains.
        val deletedAdmin = team(setOf(TeamRole.ADMIN), admins = setOf("a", "b"))
            .let { it.copy(knownProfiles = it.knownProfiles.map { p -> if (p.id == "b") p.copy(deletedAt = "2026-12-01") else p }) }
        assertEquals(TeamRoleActionDecision.ALLOWED, TeamRoleManagementPolicy.adminDecision(deletedAdmin, "b", false))
        // With "b" deleted, only "a" counts as an active admin, so "b" can lose the role and "a"
        // cannot.
        assertEquals(TeamRoleActionDecision.LAST_ACTIVE_ADMIN, TeamRoleManagementPolicy.adminDecision(deletedAdmin, "a", false))
        val member = team(emptySet(), admins = setOf("b"))
        assertEquals(TeamRoleActionDecision.NOT_ADMIN, TeamRoleManagementPolicy.adminDecision(member, "c", true))
    }

    @Test
    fun businessErrorsAreReadOnlyFromP0001WithTheWholeTag() {
        // Only state P0001 with a message that is exactly one tag maps to a code. An unknown tag
        // gives UNKNOWN; extra words or another state give null.
        assertEquals(TeamBusinessErrorCode.VERSION_CONFLICT, taskBusinessError("P0001", "ELMEVIO_VERSION_CONFLICT"))
        assertEquals(TeamBusinessErrorCode.UNKNOWN, taskBusinessError("P0001", "ELMEVIO_SOMETHING_NEW"))
        assertNull(taskBusinessError("P0001", "ELMEVIO_VERSION_CONFLICT and more"))
        assertNull(taskBusinessError("23505", "ELMEVIO_VERSION_CONFLICT"))
    }
}
