/*
 * Holds a set of task action flags, plus a participant flag, as one serializable value in which
 * every field defaults to false, so anything not set grants nothing.
 */
package ru.elmevio.task.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload that omits a key deserializes that flag as false instead
 * of failing, and with default Json settings false fields are left out when encoding.
 */
@Serializable
data class TaskActionRights(
    val canReverseCompletion: Boolean = false,
    val canCompleteActive: Boolean = false,
    val canCompleteAsAuthor: Boolean = false,
    val canAccept: Boolean = false,
    val canReturn: Boolean = false,
    val canChangeAcceptor: Boolean = false,
    val canDelegateAcceptance: Boolean = false,
    val canEditContent: Boolean = false,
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
    val isParticipant: Boolean = false,
)
