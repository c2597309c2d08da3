/*
 * Asks the credential manager for a saved password and sorts the answer into a
 * SavedPasswordRetrievalResult. The private lookup returns the credential or null, and the public
 * function turns null and the known credential errors into Unavailable, Cancelled or Failed.
 */
package ru.elmevio.task.ui

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException

private suspend fun lookUpSavedPasswordCredential(
    credentialManager: CredentialManager,
    context: Context,
): SavedPasswordCredential? {
    val response = credentialManager.getCredential(
        context = context,
        request = GetCredentialRequest(listOf(GetPasswordOption())),
    )
    val credential = response.credential
    // A credential of any other type counts as no password, so the caller reports it as
    // Unavailable.
    return if (credential is PasswordCredential) {
        SavedPasswordCredential(credential.id, credential.password)
    } else {
        null
    }
}

/** The saved password, or why there is none: the user closed the picker, nothing is saved, or the lookup failed. */
internal suspend fun retrieveSavedPasswordCredential(
    credentialManager: CredentialManager,
    context: Context,
): SavedPasswordRetrievalResult = try {
    lookUpSavedPasswordCredential(credentialManager, context)
        ?.let { SavedPasswordRetrievalResult.Found(it) }
        ?: SavedPasswordRetrievalResult.Unavailable
} catch (error: GetCredentialCancellationException) {
    // The specific credential exceptions are caught before the general GetCredentialException
    // because they are its subclasses; in the other order, cancellation would be reported as
    // Failed.
    SavedPasswordRetrievalResult.Cancelled
} catch (error: NoCredentialException) {
    SavedPasswordRetrievalResult.Unavailable
} catch (error: GetCredentialProviderConfigurationException) {
    // No credential provider on the device: nothing can be saved there either.
    SavedPasswordRetrievalResult.Unavailable
} catch (error: GetCredentialException) {
    // Any other credential error becomes Failed; exceptions outside GetCredentialException are not
    // caught and reach the caller.
    SavedPasswordRetrievalResult.Failed
}
