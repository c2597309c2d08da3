/*
 * Runs one saved-password lookup and maps its outcome onto the screen's message and progress
 * states, signing in when a password is found.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.MutableState

internal suspend fun requestSavedAccount(
    onUseSavedAccount: suspend () -> SavedPasswordRetrievalResult,
    onSavedCredentialLogin: (String, String) -> Unit,
    explicit: Boolean,
    credentialMessage: MutableState<String?>,
    credentialRequestInProgress: MutableState<Boolean>,
) {
    // Found signs in with the saved email and password, and Cancelled clears any message.
    // Unavailable and Failed set a message only when explicit is true, so a lookup the user did
    // not ask for leaves the current message untouched.
    when (val result = onUseSavedAccount()) {
        is SavedPasswordRetrievalResult.Found -> {
            credentialMessage.value = null
            onSavedCredentialLogin(result.credential.email, result.credential.password)
        }

        SavedPasswordRetrievalResult.Cancelled -> credentialMessage.value = null
        SavedPasswordRetrievalResult.Unavailable -> {
            if (explicit) {
                credentialMessage.value = "Сохранённый пароль не найден."
            }
        }

        SavedPasswordRetrievalResult.Failed -> {
            if (explicit) {
                credentialMessage.value = "Не удалось открыть сохранённые пароли."
            }
        }
    }
    // Reset after every outcome; if the lookup throws, this line is never reached and the flag
    // stays true.
    credentialRequestInProgress.value = false
}
