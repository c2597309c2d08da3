/*
 * Turns the result of an account deletion call into client behaviour. It picks a Russian
 * user-facing message from the error kind. It also returns a cleanup plan that is either all on
 * after success or all off after failure.
 */
package ru.elmevio.task.team

internal object AccountDeletionClientPolicy {
    /**
     * Business codes are checked before the network flag, so LAST_ADMIN with isNetworkFailure true
     * still yields the last-admin text; a null code without network failure falls to the generic
     * text.
     */
    fun failureMessage(
        businessCode: TeamBusinessErrorCode?,
        isNetworkFailure: Boolean,
    ): String =
        when {
            businessCode == TeamBusinessErrorCode.LAST_ADMIN -> lastAdminMessage
            businessCode == TeamBusinessErrorCode.APPROVER_REPLACEMENT_UNAVAILABLE -> {
                approverReplacementUnavailableMessage
            }
            isNetworkFailure -> networkMessage
            else -> unknownMessage
        }

    /**
     * After success every flag is on, so all local session state is dropped and the login screen
     * is shown.
     */
    fun afterRpcSuccess(): AccountDeletionClientEffects =
        AccountDeletionClientEffects(
            stopRealtime = true,
            clearTeamAndTaskState = true,
            clearLocalAuthSession = true,
            clearInviteContext = true,
            clearCredentialProviderState = true,
            showLogin = true,
        )

    /**
     * After failure every flag is off, leaving the signed-in session and cached state as they
     * were.
     */
    fun afterRpcFailure(): AccountDeletionClientEffects =
        AccountDeletionClientEffects(
            stopRealtime = false,
            clearTeamAndTaskState = false,
            clearLocalAuthSession = false,
            clearInviteContext = false,
            clearCredentialProviderState = false,
            showLogin = false,
        )

    const val approverReplacementUnavailableMessage =
        "Сначала завершите или передайте приёмку ожидающих задач, затем удалите аккаунт."
    const val lastAdminMessage =
        "Сначала назначьте другого администратора команды, затем удалите аккаунт."
    const val networkMessage =
        "Не удалось удалить аккаунт. Проверьте соединение и попробуйте снова."
    const val unknownMessage = "Не удалось удалить аккаунт."
}
