/*
 * Declares three settings sections as plain enum constants.
 */
package ru.elmevio.task.team

enum class SupabaseTeamSettingsSection {
    GENERAL,
    INVITATIONS,
    MEMBERS
}
