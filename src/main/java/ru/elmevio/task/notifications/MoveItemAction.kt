/*
 * Wraps one snooze tap as a zero-argument function object. It forwards the captured item, preset
 * and page state to moveItem and returns the result as Any?.
 */
package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Calls [moveItem] for one reminder page: moves the reminder by a snooze preset.
 */
class MoveItemAction(
    @JvmField val runtime: NotificationRuntime,
    @JvmField val item: NotificationItem,
    @JvmField val preset: String,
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
     * preset is fixed per instance, so each snooze choice on a page needs its own MoveItemAction;
     * in moveItem's parameters, preset comes right after item.
     */
    public override fun invoke(): Any? {
        return moveItem(
            this.runtime,
            this.item,
            this.preset,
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
