/*
 * Names the next step that InvitationRoutingPolicy.route chooses for an invitation.
 */
package ru.elmevio.task.invitation

enum class InvitationRoute {
    AUTHENTICATE,
    PROFILE,
    SUBMIT,
}
