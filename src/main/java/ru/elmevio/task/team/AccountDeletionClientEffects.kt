/*
 * Holds one flag for each client cleanup step to apply once an account deletion request returns.
 */
package ru.elmevio.task.team

internal data class AccountDeletionClientEffects(
    val stopRealtime: Boolean,
    val clearTeamAndTaskState: Boolean,
    val clearLocalAuthSession: Boolean,
    val clearInviteContext: Boolean,
    val clearCredentialProviderState: Boolean,
    val showLogin: Boolean,
)
