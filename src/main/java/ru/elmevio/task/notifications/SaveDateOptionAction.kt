/*
 * Wraps one onOptionSelected call as a one-argument function object for the date dialog. The
 * scope, request, runtime and states are captured when it is built, and only the picked date
 * arrives at call time.
 */
package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Calls [onOptionSelected] with the date picked in the date dialog, which must be a String.
 */
internal class SaveDateOptionAction(
    @JvmField val scope: CoroutineScope,
    @JvmField val request: ReminderDateRequest,
    @JvmField val runtime: NotificationRuntime,
    @JvmField val busy: MutableState<Boolean>,
    @JvmField val localError: MutableState<String?>,
    @JvmField val selection: MutableState<ReminderDateRequest?>,
    @JvmField val liveRevision: State<Long>,
    @JvmField val liveEnabled: State<Boolean>,
    @JvmField val livePage: State<Pair<String, String>>
) : Function1<Any?, Any?> {
    /**
     * p0 is typed Any? to fit Function1. The cast below throws ClassCastException for anything
     * that is not a String, including null.
     */
    public override fun invoke(p0: Any?): Any? {
        // The captured values go first, in field order, and the picked date is always the last
        // argument.
        return onOptionSelected(
            this.scope,
            this.request,
            this.runtime,
            this.busy,
            this.localError,
            this.selection,
            this.liveRevision,
            this.liveEnabled,
            this.livePage,
            p0 as String
        )
    }
}
