/*
 * Pure rules deciding the invitation step, the stored token format and whether submitting may
 * start.
 */
package ru.elmevio.task.invitation

object InvitationRoutingPolicy {
    fun route(authenticated: Boolean, profileComplete: Boolean): InvitationRoute = when {
        !authenticated -> InvitationRoute.AUTHENTICATE
        !profileComplete -> InvitationRoute.PROFILE
        else -> InvitationRoute.SUBMIT
    }

    /**
     * Only 64 lowercase hex characters pass; null fails.
     */
    fun isValidStoredToken(token: String?): Boolean =
        token?.matches(Regex("^[0-9a-f]{64}$")) == true

    fun canStartSubmit(submitAlreadyInProgress: Boolean): Boolean = !submitAlreadyInProgress
}
