/*
 * Finds a task by number in the active team, reloads the list holding it and returns that list's
 * copy, or null on any miss.
 */
package ru.elmevio.task.team

internal suspend fun resolveTaskSearch(
    repository: TaskRepository,
    number: Long,
    membership: TeamMembershipState.ActiveMembership,
): TaskSearchResult? {
    val task = repository.findTask(number) ?: return null
    if (task.companyId != membership.team.id) return null

    // The assignee counts only if active and not deleted; otherwise the current user's list is
    // used.
    val selectedMemberId = task.assigneeId
        ?.takeIf { selectedId -> membership.members.any { it.id == selectedId && it.isActive && it.deletedAt == null } }
        ?: membership.currentUserId

    val tasks = repository.loadTasks(
        teamId = membership.team.id,
        listMemberId = selectedMemberId
            .takeIf { identifier -> identifier != membership.currentUserId },
    )
    val exactTask = tasks.firstOrNull { it.id == task.id } ?: return null

    return TaskSearchResult(exactTask, tasks, selectedMemberId)
}
