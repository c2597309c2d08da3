/*
 * Calls requestSavedAccount with false once per press gesture on the area it is attached to. It
 * does this in a pointer-input loop that keeps running while the handler stays installed.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class LoginEmailPressHandler(
    private val requestSavedAccount: Function1<Boolean, Unit>,
) : PointerInputEventHandler {
    // Any press on this area makes the (non-explicit) saved-account request.
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture waits until every pointer is lifted before it starts the next pass. A
        // held or multi-finger press therefore triggers at most once per gesture.
        awaitEachGesture {
            // With requireUnconsumed = false, a press is still counted after a child has consumed
            // it. The handler never consumes the press itself, so children still receive it.
            awaitFirstDown(requireUnconsumed = false)
            // The call happens as soon as the first finger goes down. It therefore fires even when
            // the press turns into a drag or is cancelled before release.
            requestSavedAccount.invoke(false)
        }
    }
}
