/*
 * Holds one task's rights for the current user; the first seven must be given, and the rest
 * default to false. The two derived properties decide the checkbox and the detail-view return.
 */
package ru.elmevio.task.viewmodel

data class TaskPermissions(
    val isChecked: Boolean,
    val canCompleteActive: Boolean,
    val canAccept: Boolean,
    val canReturn: Boolean,
    val canChangeActiveApprover: Boolean,
    val canDelegateAcceptance: Boolean,
    val canEditContent: Boolean,
    val canChangeAssignee: Boolean = false,
    val canSetAuthorization: Boolean = false,
    val canDecideAuthorization: Boolean = false,
    val canResubmitAuthorization: Boolean = false,
    val canCancelRejectedTask: Boolean = false,
    val canDelegateAuthorization: Boolean = false,
    val canAddObserver: Boolean = false,
    val canRemoveObserver: Boolean = false,
    val canChangeVisibility: Boolean = false,
    val canChangeDue: Boolean = false,
    val canWriteMessage: Boolean = false,
    val canPlan: Boolean = false,
    val canEmergencyClose: Boolean = false,
    val canCompleteAsAuthor: Boolean = false,
) {
    /**
     * True for the assignee completing an active task, or for a user who can return without being
     * the acceptor, such as a completed task's creator.
     */
    val canToggleCheckbox: Boolean
        get() = canCompleteActive || (canReturn && !canAccept)

    /**
     * In the role-based branch this holds only for the effective approver of a pending-acceptance
     * task.
     */
    val canReturnFromDetails: Boolean
        get() = canReturn && canAccept
}
