package ru.elmevio.task.ui

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential

private suspend fun lookUpSavedPasswordCredential(
    credentialManager: CredentialManager,
    activity: Context,
): SavedPasswordCredential? {
    // Cancellation and a missing credential surface as exceptions from getCredential, not as null.
    val response = credentialManager.getCredential(
        context = activity,
        request = GetCredentialRequest(listOf(GetPasswordOption())),
    )
    val credential = response.credential
    // Only a password credential is mapped; any other type yields null.
    return if (credential is PasswordCredential) {
        SavedPasswordCredential(credential.id, credential.password)
    } else {
        null
    }
}
