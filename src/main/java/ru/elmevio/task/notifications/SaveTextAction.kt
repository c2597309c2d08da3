/*
 * Wraps one saveText call as a no-argument function object. The binding, item, draft, runtime,
 * live flag, mode and scope are fixed at construction. The MutableState and State holders are
 * passed as holders, so saveText sees their values at the moment it runs.
 */
package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Calls [saveText] for one reminder page: saves the edited task text.
 */
class SaveTextAction(
    @JvmField val binding: String,
    @JvmField val item: NotificationItem,
    @JvmField val draft: ReminderDraft,
    @JvmField val drafts: MutableState<ReminderPanelState>,
    @JvmField val runtime: NotificationRuntime,
    @JvmField val live: Boolean,
    @JvmField val mode: String,
    @JvmField val scope: CoroutineScope,
    @JvmField val livePage: State<Pair<String, String>>,
    @JvmField val busy: MutableState<Boolean>,
    @JvmField val localError: MutableState<String?>,
    @JvmField val liveRevision: State<Long>
) : Function0<Any?> {
    /**
     * Returns exactly what saveText returns.
     */
    public override fun invoke(): Any? {
        // The argument order matches the field order. Several fields share String or MutableState
        // types, so a swap would still compile.
        return saveText(
            this.binding,
            this.item,
            this.draft,
            this.drafts,
            this.runtime,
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
