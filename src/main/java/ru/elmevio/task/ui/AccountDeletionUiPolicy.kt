/*
 * Drives the deletion dialog's stage changes and the exact text the user must type; each
 * transition returns its fixed next stage whatever the current one is.
 */
package ru.elmevio.task.ui

object AccountDeletionUiPolicy {
    const val isEntryVisible: Boolean = true
    const val confirmationText: String = "\u0423\u0414\u0410\u041b\u0418\u0422\u042c"

    fun openFirstConfirmation(): AccountDeletionDialogStage =
        AccountDeletionDialogStage.FIRST_CONFIRMATION

    fun continueToFinalConfirmation(): AccountDeletionDialogStage =
        AccountDeletionDialogStage.FINAL_CONFIRMATION

    fun cancel(): AccountDeletionDialogStage = AccountDeletionDialogStage.NONE

    /**
     * Exact, case-sensitive comparison, so extra spaces or other letter case fail.
     */
    fun isConfirmationValid(value: String): Boolean = value == confirmationText
}
