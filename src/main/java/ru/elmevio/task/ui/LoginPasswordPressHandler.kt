/*
 * Handles presses on the password area the same way as the e-mail area: every new gesture calls
 * requestSavedAccount(false) once, when the first finger goes down.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class LoginPasswordPressHandler(
    private val requestSavedAccount: Function1<Boolean, Unit>,
) : PointerInputEventHandler {
    // Any press on this area makes the (non-explicit) saved-account request.
    override suspend fun PointerInputScope.invoke() {
        // Each pass ends only once every pointer is up. A single gesture, even with several
        // fingers, calls requestSavedAccount at most once.
        awaitEachGesture {
            // With requireUnconsumed = false, presses already consumed by a child still trigger
            // the call. Nothing here consumes the press, so it still reaches other handlers.
            awaitFirstDown(requireUnconsumed = false)
            // Every press passes false. No call ever passes true, and the handler keeps no state
            // between gestures.
            requestSavedAccount.invoke(false)
        }
    }
}
