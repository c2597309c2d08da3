/*
 * Checks the length before the match, so only one message ever comes back; e.g. a seven-character
 * password gets the length message even when the confirmation differs.
 */
package ru.elmevio.task.auth

object PasswordPolicy {
    const val MIN_LENGTH = 8

    /** The message for a password that cannot be used, or null when it can. */
    fun validationMessage(password: String, confirmation: String): String? = when {
        password.length < MIN_LENGTH -> "Пароль должен содержать не менее $MIN_LENGTH символов."
        password != confirmation -> "Пароли не совпадают."
        else -> null
    }
}
