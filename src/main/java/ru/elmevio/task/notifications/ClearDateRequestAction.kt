/*
 * Wraps the dismissal of one date dialog as a zero-argument function object. It pairs the request
 * it was built for with the holders that clearIfBelongs compares it against.
 */
package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Calls [clearIfBelongs]: closes the date dialog of a request that is still current.
 */
internal class ClearDateRequestAction(
    @JvmField val request: ReminderDateRequest,
    @JvmField val runtime: NotificationRuntime,
    @JvmField val selection: MutableState<ReminderDateRequest?>,
    @JvmField val liveRevision: State<Long>,
    @JvmField val liveEnabled: State<Boolean>,
    @JvmField val livePage: State<Pair<String, String>>
) : Function0<Any?> {
    /**
     * request is fixed at construction, while selection and the live holders are read through when
     * the object is invoked.
     */
    public override fun invoke(): Any? {
        return clearIfBelongs(
            this.request,
            this.runtime,
            this.selection,
            this.liveRevision,
            this.liveEnabled,
            this.livePage
        )
    }
}
