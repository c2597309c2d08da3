/*
 * Sealed, so a when over the result covers both outcomes without an else branch.
 */
package ru.elmevio.task.auth

sealed interface SignUpResult {
    /** The server signed the new account in at once. */
    data object SessionStarted : SignUpResult

    /** The account waits for the link sent to this e-mail. */
    data class ConfirmationRequired(val email: String) : SignUpResult
}
