/*
 * Wraps one submitOrEdit call as a no-argument function object. item, live, mode, binding, runtime
 * and scope are fixed at construction. The drafts, busy, localError, livePage and liveRevision
 * holders pass through so submitOrEdit can read and write them when it runs.
 */
package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Calls [submitOrEdit] for one reminder page: asks for the actual time of a tracked item, or submits it.
 */
class SubmitOrEditAction(
    @JvmField val item: NotificationItem,
    @JvmField val live: Boolean,
    @JvmField val mode: String,
    @JvmField val livePage: State<Pair<String, String>>,
    @JvmField val drafts: MutableState<ReminderPanelState>,
    @JvmField val runtime: NotificationRuntime,
    @JvmField val binding: String,
    @JvmField val scope: CoroutineScope,
    @JvmField val busy: MutableState<Boolean>,
    @JvmField val localError: MutableState<String?>,
    @JvmField val liveRevision: State<Long>
) : Function0<Any?> {
    /**
     * Returns exactly what submitOrEdit returns.
     */
    public override fun invoke(): Any? {
        // The argument order matches the field order. Note that drafts comes before runtime here,
        // unlike in SaveTextAction.
        return submitOrEdit(
            this.item,
            this.live,
            this.mode,
            this.livePage,
            this.drafts,
            this.runtime,
            this.binding,
            this.scope,
            this.busy,
            this.localError,
            this.liveRevision
        )
    }
}
