/*
 * Turns each emitted CredentialSaveRequest into a password credential that the credential manager
 * is asked to store, with the request's email as the credential's id.
 */
package ru.elmevio.task.ui

import android.content.Context
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import ru.elmevio.task.auth.CredentialSaveRequest

internal class CredentialSaveCollector(
    private val scope: CoroutineScope,
    private val credentialManager: CredentialManager,
    private val context: Context,
) : FlowCollector<CredentialSaveRequest> {
    /**
     * Like the clear collector, the save suspends within emit, so the context is used while the
     * request is in flight, and any thrown error is swallowed rather than reaching the flow.
     */
    override suspend fun emit(value: CredentialSaveRequest) {
        // Saving is best effort; any failure is ignored.
        scope.runCatching {
            credentialManager.createCredential(
                context = context,
                request = CreatePasswordRequest(value.email, value.password),
            )
        }
    }
}
