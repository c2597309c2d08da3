/*
 * Packs everything onLoginConnectivityChanged needs except the Boolean, so the login screen can
 * hand one (Boolean) -> Unit to whatever reports connectivity. The phase and the actor list can
 * still change through their MutableState holders. authState, by contrast, is a plain value, so a
 * screen change after construction is seen only by a newly built callback.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.elmevio.task.auth.SupabaseAuthUiState

/**
 * Bundles the auth state, gate, scope, two MutableState holders and two callbacks. Each Boolean
 * passed to invoke is handed, with all of them, to onLoginConnectivityChanged.
 */
class SavedAccountConnectivityCallback(
    val authState: SupabaseAuthUiState,
    val gate: AutomaticCredentialRequestGate,
    val scope: CoroutineScope,
    val autoLoginPhase: MutableState<SavedAccountAutoLoginPhase>,
    val onAction: (SavedAccountAutoLoginAction) -> Unit,
    val onLaunch: Function2<List<LocalActorState>, String?, Unit>,
    val localActors: MutableState<List<LocalActorState>>,
) : Function1<Boolean, Unit> {
    /**
     * Arguments are passed by name, so their order here cannot misroute same-typed values.
     */
    override fun invoke(connectivityAvailable: Boolean) {
        // The MutableState objects are passed by reference. Any write the callee makes through
        // them is seen by every other holder of the same state.
        return onLoginConnectivityChanged(
            authState = this.authState,
            gate = this.gate,
            scope = this.scope,
            autoLoginPhase = this.autoLoginPhase,
            onAction = this.onAction,
            onLaunch = this.onLaunch,
            localActors = this.localActors,
            connectivityAvailable = connectivityAvailable,
        )
    }
}
