/*
 * Outcomes of deciding on a team role action: ALLOWED or one of five other cases.
 */
package ru.elmevio.task.team

enum class TeamRoleActionDecision {
    ALLOWED,
    NOT_ADMIN,
    MEMBER_UNAVAILABLE,
    LAST_ACTIVE_ADMIN,
    NO_CHANGE,
    LEADER_CANNOT_BE_SUBORDINATE,
}
