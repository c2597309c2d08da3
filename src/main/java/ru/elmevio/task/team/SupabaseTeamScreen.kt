/*
 * Declares the five team screens as plain enum constants.
 */
package ru.elmevio.task.team

enum class SupabaseTeamScreen {
    HOME,
    TASKS,
    TEAM_SETTINGS,
    ACCOUNT_SETTINGS,
    HELP
}
