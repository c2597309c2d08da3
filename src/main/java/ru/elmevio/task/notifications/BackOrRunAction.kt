/*
 * Wraps the back-or-run step as a zero-argument function object, capturing the action to run
 * together with the page's values.
 */
package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Calls [backOrRun]: goes back to the action panel from a sub-page, or runs action on the panel.
 */
class BackOrRunAction(
    @JvmField val mode: String,
    @JvmField val action: () -> Unit,
    @JvmField val live: Boolean,
    @JvmField val item: NotificationItem,
    @JvmField val livePage: State<Pair<String, String>>,
    @JvmField val drafts: MutableState<ReminderPanelState>
) : Function0<Any?> {
    /**
     * backOrRun takes live, item, mode, livePage, drafts and action in that order, which differs
     * from the constructor order.
     */
    public override fun invoke(): Any? {
        return backOrRun(
            this.live,
            this.item,
            this.mode,
            this.livePage,
            this.drafts,
            this.action
        )
    }
}
