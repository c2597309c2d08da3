/*
 * Wraps one decline tap as a zero-argument function object that forwards its captured values to
 * declineAction and returns the result as Any?.
 */
package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Calls [declineAction] for one reminder page: declines the item.
 */
class DeclineItemAction(
    @JvmField val runtime: NotificationRuntime,
    @JvmField val item: NotificationItem,
    @JvmField val mode: String,
    @JvmField val live: Boolean,
    @JvmField val binding: String,
    @JvmField val scope: CoroutineScope,
    @JvmField val livePage: State<Pair<String, String>>,
    @JvmField val busy: MutableState<Boolean>,
    @JvmField val localError: MutableState<String?>,
    @JvmField val liveRevision: State<Long>
) : Function0<Any?> {
    /**
     * declineAction takes mode, live and binding in that order, unlike acceptItem's binding, live,
     * mode; the call must stay matched to it when parameters change.
     */
    public override fun invoke(): Any? {
        return declineAction(
            this.runtime,
            this.item,
            this.mode,
            this.live,
            this.binding,
            this.scope,
            this.livePage,
            this.busy,
            this.localError,
            this.liveRevision
        )
    }
}
