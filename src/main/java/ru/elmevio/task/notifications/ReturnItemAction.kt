/*
 * Wraps one return tap as a zero-argument function object; invoke forwards every captured value to
 * returnItem in constructor order and returns its result as Any?.
 */
package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Calls [returnItem] for one reminder page: returns the item's execution.
 */
class ReturnItemAction(
    @JvmField val runtime: NotificationRuntime,
    @JvmField val item: NotificationItem,
    @JvmField val binding: String,
    @JvmField val live: Boolean,
    @JvmField val mode: String,
    @JvmField val scope: CoroutineScope,
    @JvmField val livePage: State<Pair<String, String>>,
    @JvmField val busy: MutableState<Boolean>,
    @JvmField val localError: MutableState<String?>,
    @JvmField val liveRevision: State<Long>
) : Function0<Any?> {
    /**
     * Each instance is tied to one item, binding and mode, so a page showing another item needs a
     * new instance, while the holders keep tracking live state.
     */
    public override fun invoke(): Any? {
        return returnItem(
            this.runtime,
            this.item,
            this.binding,
            this.live,
            this.mode,
            this.scope,
            this.livePage,
            this.busy,
            this.localError,
            this.liveRevision
        )
    }
}
