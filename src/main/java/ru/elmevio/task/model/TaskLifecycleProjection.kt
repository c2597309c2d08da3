/*
 * Applies a recorded accept or submit command to a task, returning a copy with a new status only
 * when owner, team, id, open state and version checks pass; otherwise the same task is returned.
 */
package ru.elmevio.task.model

data class TaskLifecycleProjection(
    val commandId: String,
    val owner: String,
    val team: String,
    val taskId: String,
    val baseVersion: Long,
    val action: String,
    val confirmedVersion: Long? = null,
) {
    fun apply(task: Task, currentOwner: String): Task {
        if (owner != currentOwner || team != task.companyId || taskId != task.id || task.isClosed) return task
        // With base 3 and confirmed 5, versions up to 4 pass; with no confirmedVersion, version 4
        // is rejected.
        val expected = task.version <= baseVersion ||
            confirmedVersion?.let { task.version < it } == true
        if (!expected) return task
        val status = when (action) {
            "accept" -> "completed"
            // Self-assigned, self-approved tasks complete directly; others wait for acceptance.
            "submit" -> if (task.creatorId != task.assigneeId ||
                task.effectiveApproverId != task.assigneeId
            ) {
                "pending_acceptance"
            } else {
                "completed"
            }
            else -> return task
        }
        return task.copy(status = status)
    }
}
