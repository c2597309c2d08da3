/*
 * Decides, on each connectivity change, whether the login screen fires its automatic saved-account
 * request. It records progress in autoLoginPhase, and the gate's tryAcquire must also succeed
 * before the request goes out.
 */
package ru.elmevio.task.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.elmevio.task.auth.SupabaseAuthScreen
import ru.elmevio.task.auth.SupabaseAuthUiState

/** Where the one automatic saved-account request of the login screen stands. */
enum class SavedAccountAutoLoginPhase { WAITING_FOR_NETWORK, REQUESTED }

/** What the login screen is asked to do by the automatic request. */
enum class SavedAccountAutoLoginAction { REQUEST_SAVED_ACCOUNT }

/** An account known on this device; only carried along by the connectivity callback. */
class LocalActorState

/**
 * The connectivity callback of the login screen: once the network is there, the saved-account
 * request is made automatically, at most once (the gate).
 */
internal fun onLoginConnectivityChanged(
    authState: SupabaseAuthUiState,
    gate: AutomaticCredentialRequestGate,
    scope: CoroutineScope,
    autoLoginPhase: MutableState<SavedAccountAutoLoginPhase>,
    onAction: (SavedAccountAutoLoginAction) -> Unit,
    onLaunch: (List<LocalActorState>, String?) -> Unit,
    localActors: MutableState<List<LocalActorState>>,
    connectivityAvailable: Boolean,
) {
    if (authState.screen != SupabaseAuthScreen.LOGIN) return
    if (!connectivityAvailable) {
        autoLoginPhase.value = SavedAccountAutoLoginPhase.WAITING_FOR_NETWORK
        return
    }
    // Because || short-circuits, tryAcquire runs only while the phase is WAITING_FOR_NETWORK. If
    // tryAcquire fails, the phase stays WAITING and a later online event retries. Example: offline
    // sets WAITING; online with a free gate sets REQUESTED and fires once; a further online event
    // returns here.
    if (autoLoginPhase.value != SavedAccountAutoLoginPhase.WAITING_FOR_NETWORK || !gate.tryAcquire()) return
    // The phase is set before onAction runs, so any connectivity call made while the action is
    // handled already sees REQUESTED.
    autoLoginPhase.value = SavedAccountAutoLoginPhase.REQUESTED
    onAction(SavedAccountAutoLoginAction.REQUEST_SAVED_ACCOUNT)
}
