/*
 * Holds one task's full state as an immutable data class, combining stored fields, per-viewer
 * flags and completion bookkeeping. Some defaults are derived from earlier parameters: accessMode
 * from isHidden, creatorId and assigneeId, closedAt from completedAt, and myArchived from status.
 * Three computed properties work out the approver and the closed state from these fields.
 */
package ru.elmevio.task.model

import java.util.Date

/**
 * A default value may only read parameters declared above it, so those parameters must stay
 * earlier in the list. copy() does not recompute derived defaults, so copy(isHidden = true) keeps
 * the old accessMode.
 */
data class Task(
    val id: String,
    val companyId: String,
    val creatorId: String,
    val assigneeId: String,
    val text: String,
    val status: String,
    val priority: String,
    val createdAt: Date,
    val completedAt: Date?,
    val submittedForAcceptanceAt: Date?,
    val order: Long,
    val description: String = "",
    val observerIds: List<String> = emptyList(),
    val approverId: String? = null,
    val isHidden: Boolean = false,
    val reminderAt: Date? = null,
    val deletedAt: Date? = null,
    val revisions: List<TaskRevision> = emptyList(),
    val taskNumber: Long? = null,
    val accessMode: TaskAccessMode = if (isHidden) {
        /**
         * A hidden task whose creator is also its assignee is PERSONAL. A hidden task assigned to
         * someone else is PRIVATE.
         */
        if (creatorId == assigneeId) TaskAccessMode.PERSONAL else TaskAccessMode.PRIVATE
    } else {
        // A task that is not hidden is WORK, whoever created or holds it.
        TaskAccessMode.WORK
    },
    val version: Long = 1L,
    val contentVersion: Long = 1L,
    val workCycle: Long = 1L,
    val authorRepresentativeId: String? = null,
    val authorizationUserId: String? = null,
    val authorizationState: String? = null,
    val authorizationUserIds: List<String> = emptyList(),
    val dueAt: Date? = null,
    val dueLocal: String? = null,
    val closedReason: String? = null,
    val closedAt: Date? = completedAt,
    val closedBy: String? = null,
    val myPlan: TaskPlan? = null,
    val personalActive: Boolean? = null,
    val memberList: TaskMemberListEntry? = null,
    val overdueAuthored: Boolean = false,
    val overdueForMe: Boolean = false,
    val myListSection: TaskDateSection? = null,
    val myArchived: Boolean = status == "completed",
    val retainedCompleted: Boolean = false,
    val myCompletionCommandId: String? = null,
    val actionRights: TaskActionRights? = null,
    val messages: List<TaskMessage> = emptyList(),
    val events: List<TaskEvent> = emptyList(),
    val authorizationRounds: List<TaskAuthorizationRound> = emptyList(),
    val workEntries: List<TaskWorkEntry> = emptyList(),
    val submissions: List<TaskSubmission> = emptyList(),
    val optimisticStatus: String? = null,
    val completionSection: String? = null,
    val completionBefore: String? = null,
    val completionAfter: String? = null,
    val completionCanReverse: Boolean = false,
    val completionWriteLocked: Boolean = false,
    val completionOrderSnapshot: Boolean = false,
    val completionMovedAt: Long? = null,
    val completionControlAt: Long? = null,
    val completionActionOrder: Long? = null
) {
    // Tries approverId, then authorRepresentativeId, then creatorId, so the result is never null.
    // For example, with approverId null and representative "r1", the result is "r1".
    val effectiveApproverId: String
        get() = approverId ?: authorRepresentativeId ?: creatorId
    // A task is closed if closedAt is set or its status is one of three terminal values. Each read
    // builds a new set.
    val isClosed: Boolean
        get() = closedAt != null || status in setOf("completed", "rejected", "closed")
    // Needs the task to be closed and to have one of two closure reasons. A null closedReason
    // gives false.
    val isAuthorizationCancelled: Boolean
        get() = isClosed && closedReason in setOf("authorization_rejected", "rejected_approval")
}
