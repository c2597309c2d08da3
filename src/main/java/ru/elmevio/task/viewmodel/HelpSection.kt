/*
 * Names eight help topics, from team and tasks to team switching.
 */
package ru.elmevio.task.viewmodel

enum class HelpSection {
    TEAM,
    CREATE_TASK,
    COMPLETE_TASK,
    ACCEPTANCE,
    DELEGATION,
    ACTIVE_AND_ARCHIVE,
    ROLES,
    TEAM_SWITCH,
}
