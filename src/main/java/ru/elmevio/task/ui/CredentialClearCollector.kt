/*
 * Clears the stored credential state through the credential manager each time the collected flow
 * emits.
 */
package ru.elmevio.task.ui

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class CredentialClearCollector(
    private val scope: CoroutineScope,
    private val credentialManager: CredentialManager,
) : FlowCollector<Unit> {
    /**
     * The clear call is not launched in the scope, which is only the receiver; it suspends inside
     * emit, so the flow waits for it before delivering the next signal.
     */
    override suspend fun emit(value: Unit) {
        // Clearing is best effort; any failure is ignored.
        scope.runCatching {
            credentialManager.clearCredentialState(ClearCredentialStateRequest())
        }
    }
}
