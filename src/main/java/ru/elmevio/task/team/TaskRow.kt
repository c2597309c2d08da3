package ru.elmevio.task.team

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskAccessMode
import ru.elmevio.task.model.TaskActionRights
import ru.elmevio.task.model.TaskDateSection
import ru.elmevio.task.model.TaskRevision

/**
 * When my_archived is missing it defaults to true only if status is exactly "completed", so a row
 * with status "completed" and no my_archived key decodes as archived. Because this default reads
 * status, status must come earlier in the constructor. A missing permissions key yields a default
 * TaskActionRights().
 */
@Serializable
data class TaskRow(
    val id: String,
    @SerialName("team_id") val teamId: String,
    @SerialName("creator_id") val creatorId: String,
    @SerialName("assignee_id") val assigneeId: String,
    @SerialName("approver_id") val approverId: String? = null,
    val text: String,
    val description: String = "",
    val priority: String = "normal",
    val status: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("submitted_for_acceptance_at") val submittedForAcceptanceAt: String? = null,
    @SerialName("completed_at") val completedAt: String? = null,
    @SerialName("sort_position") val sortPosition: Long,
    @SerialName("is_hidden") val isHidden: Boolean = false,
    @SerialName("is_private") val isPrivate: Boolean? = null,
    @SerialName("reminder_at") val reminderAt: String? = null,
    @SerialName("deleted_at") val deletedAt: String? = null,
    @SerialName("task_number") val taskNumber: Long? = null,
    @SerialName("access_mode") val accessMode: String? = null,
    val version: Long = 1,
    @SerialName("content_version") val contentVersion: Long = 1,
    @SerialName("work_cycle") val workCycle: Long = 1,
    @SerialName("author_representative_id") val authorRepresentativeId: String? = null,
    @SerialName("authorization_user_id") val authorizationUserId: String? = null,
    @SerialName("authorization_state") val authorizationState: String? = null,
    @SerialName("authorization_user_ids") val authorizationUserIds: List<String> = emptyList(),
    @SerialName("observer_ids") val observerIds: List<String> = emptyList(),
    @SerialName("due_at") val dueAt: String? = null,
    @SerialName("due_local") val dueLocal: String? = null,
    @SerialName("closed_at") val closedAt: String? = null,
    @SerialName("closed_by") val closedBy: String? = null,
    @SerialName("closed_reason") val closedReason: String? = null,
    @SerialName("my_plan") val myPlan: TaskPlanRow? = null,
    @SerialName("personal_active") val personalActive: Boolean = false,
    @SerialName("overdue_authored") val overdueAuthored: Boolean = false,
    @SerialName("overdue_for_me") val overdueForMe: Boolean = false,
    @SerialName("my_list_section") val myListSection: TaskDateSection? = null,
    @SerialName("my_archived") val myArchived: Boolean = status == "completed",
    @SerialName("retained_completed") val retainedCompleted: Boolean = false,
    @SerialName("my_completion_command_id") val myCompletionCommandId: String? = null,
    val permissions: TaskActionRights = TaskActionRights()
) {
    // Revisions are passed in because the row does not carry them. Hidden resolution example: with
    // isPrivate null and accessMode "PERSONAL", isHidden becomes true; with accessMode "WORK" it
    // becomes false. Only when both are null is the row's isHidden used. authorizationUserIds
    // falls back to a one-element list of authorizationUserId, or to an empty list when that is
    // also null. closedAt falls back to completedAt, so a completed row without closed_at still
    // gets a close time.
    fun toDomain(revisions: List<TaskRevision> = emptyList()) = Task(
        id = id,
        companyId = teamId,
        creatorId = creatorId,
        assigneeId = assigneeId,
        text = text,
        status = status,
        priority = priority,
        createdAt = createdAt.toDate(),
        completedAt = completedAt?.toDate(),
        submittedForAcceptanceAt = submittedForAcceptanceAt?.toDate(),
        order = sortPosition,
        description = description,
        observerIds = observerIds,
        approverId = approverId,
        // explicit flag first, then derived from the access mode, then the legacy hidden flag
        isHidden = isPrivate ?: accessMode?.let { it != "WORK" } ?: isHidden,
        reminderAt = reminderAt?.toDate(),
        deletedAt = deletedAt?.toDate(),
        revisions = revisions,
        taskNumber = taskNumber,
        // unknown or missing access mode is inferred from the hidden flag and the participants
        accessMode = accessMode?.let(TaskAccessMode::fromValue) ?: if (isHidden) {
            // This fallback reads the row's raw isHidden, not the value resolved above, so
            // isPrivate plays no part here. For example, hidden with creatorId equal to assigneeId
            // gives PERSONAL, while hidden with a different assignee gives PRIVATE.
            if (creatorId == assigneeId) TaskAccessMode.PERSONAL else TaskAccessMode.PRIVATE
        } else {
            // A row that is not hidden and whose access mode is absent or does not resolve through
            // fromValue is treated as WORK.
            TaskAccessMode.WORK
        },
        version = version,
        contentVersion = contentVersion,
        workCycle = workCycle,
        authorRepresentativeId = authorRepresentativeId,
        authorizationUserId = authorizationUserId,
        authorizationState = authorizationState,
        authorizationUserIds = authorizationUserIds.ifEmpty { listOfNotNull(authorizationUserId) },
        dueAt = dueAt?.toDate(),
        dueLocal = dueLocal,
        closedReason = closedReason,
        closedAt = (closedAt ?: completedAt)?.toDate(),
        closedBy = closedBy,
        myPlan = myPlan?.toDomain(),
        personalActive = personalActive,
        overdueAuthored = overdueAuthored,
        overdueForMe = overdueForMe,
        myListSection = myListSection,
        myArchived = myArchived,
        retainedCompleted = retainedCompleted,
        myCompletionCommandId = myCompletionCommandId,
        actionRights = permissions
    )
}
