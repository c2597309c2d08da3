/*
 * Dialog stages for the two-step account deletion; cancelling returns to NONE.
 */
package ru.elmevio.task.ui

enum class AccountDeletionDialogStage {
    NONE,
    FIRST_CONFIRMATION,
    FINAL_CONFIRMATION
}
