/*
 * Works out what the current user may do with one task and returns it as a TaskPermissions. It
 * first checks that the user is active, belongs to the task's company, and is a listed member of
 * that company, and that the company is active. If the task carries its own actionRights, each
 * flag is that right combined with the membership check, and the function returns at once.
 * Otherwise rights come from the user's roles (creator, assignee, effective approver, admin,
 * leader of an active assignee) and the task status. In that case the extended flags keep their
 * false defaults.
 */
package ru.elmevio.task.viewmodel

import ru.elmevio.task.model.CompanyProfile
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.UserProfile

/**
 * In the role-based branch, any status other than these three leaves every right and isChecked
 * false.
 */
const val TASK_STATUS_ACTIVE = "active"
const val TASK_STATUS_PENDING_ACCEPTANCE = "pending_acceptance"
const val TASK_STATUS_COMPLETED = "completed"
private const val COMPANY_STATUS_ACTIVE = "active"

fun calculateTaskPermissions(
    task: Task,
    currentUser: UserProfile?,
    company: CompanyProfile?,
    users: List<UserProfile>,
): TaskPermissions {
    // With no user the uid is empty, but userAllowed is then false, so every can-flag below stays
    // false.
    val uid = currentUser?.uid.orEmpty()
    // The smart cast of currentUser after the isActive check lets the following lines read
    // companyId without a null check.
    val userAllowed = currentUser?.isActive == true &&
        currentUser.companyId == task.companyId &&
        company != null &&
        company.id == task.companyId &&
        company.status == COMPANY_STATUS_ACTIVE &&
        company.memberIds.contains(uid)

    // Rights supplied with the task are used as is, only gated by active membership
    task.actionRights?.let { rights ->
        return TaskPermissions(
            isChecked = task.isClosed || task.status == TASK_STATUS_PENDING_ACCEPTANCE,
            canCompleteActive = userAllowed && rights.canCompleteActive,
            canAccept = userAllowed && rights.canAccept,
            canReturn = userAllowed && rights.canReturn,
            canChangeActiveApprover = userAllowed && rights.canChangeAcceptor,
            canDelegateAcceptance = userAllowed && rights.canDelegateAcceptance,
            canEditContent = userAllowed && rights.canEditContent,
            canChangeAssignee = userAllowed && rights.canChangeAssignee,
            canSetAuthorization = userAllowed && rights.canSetAuthorization,
            canDecideAuthorization = userAllowed && rights.canDecideAuthorization,
            canResubmitAuthorization = userAllowed && rights.canResubmitAuthorization,
            canCancelRejectedTask = userAllowed && rights.canCancelRejectedTask,
            canDelegateAuthorization = userAllowed && rights.canDelegateAuthorization,
            canAddObserver = userAllowed && rights.canAddObserver,
            canRemoveObserver = userAllowed && rights.canRemoveObserver,
            canChangeVisibility = userAllowed && rights.canChangeVisibility,
            canChangeDue = userAllowed && rights.canChangeDue,
            canWriteMessage = userAllowed && rights.canWriteMessage,
            canPlan = userAllowed && rights.canPlan,
            canEmergencyClose = userAllowed && rights.canEmergencyClose,
            canCompleteAsAuthor = userAllowed && rights.canCompleteAsAuthor,
        )
    }

    val isAdmin = userAllowed && company?.isAdmin(uid) == true
    // An assignee who is missing from users, or inactive, removes the leader-over-assignee path.
    val assigneeIsActive = users.firstOrNull { it.uid == task.assigneeId }?.isActive == true
    val isAdminForAssignee = userAllowed && assigneeIsActive && company?.isLeaderOf(uid, task.assigneeId) == true
    // These role matches are not gated on their own; each use below is combined with userAllowed.
    val isDirectAssignee = task.assigneeId == uid
    val isCreator = task.creatorId == uid
    val isAcceptanceUser = task.effectiveApproverId == uid

    val canAccept = userAllowed && isAcceptanceUser
    // A hidden task is editable only by its creator; for example, an admin who is not the creator
    // gets false.
    val canEditTask = userAllowed && if (task.isHidden) {
        isCreator
    } else {
        isCreator || isAdmin || isAdminForAssignee
    }

    // canCompleteActive requires an active task assigned to the user, with either no authorization
    // user or an "approved" authorization state.
    return TaskPermissions(
        isChecked = task.status == TASK_STATUS_PENDING_ACCEPTANCE || task.status == TASK_STATUS_COMPLETED,
        canCompleteActive = userAllowed &&
            task.status == TASK_STATUS_ACTIVE &&
            isDirectAssignee &&
            (task.authorizationUserId == null || task.authorizationState == "approved"),
        canAccept = task.status == TASK_STATUS_PENDING_ACCEPTANCE && canAccept,
        canReturn = when (task.status) {
            // On a pending task only the effective approver may return it.
            TASK_STATUS_PENDING_ACCEPTANCE -> canAccept
            // On a completed task the same users who may edit it may reopen it.
            TASK_STATUS_COMPLETED -> canEditTask
            else -> false
        },
        canChangeActiveApprover = userAllowed && !task.isHidden && task.status == TASK_STATUS_ACTIVE && (isCreator || isAdmin),
        canDelegateAcceptance = task.status == TASK_STATUS_PENDING_ACCEPTANCE && !task.isHidden && canAccept,
        canEditContent = userAllowed && isCreator && task.status == TASK_STATUS_ACTIVE,
    )
}
