/*
 * Wraps a date-dialog request as a zero-argument function object. requestDate gets the captured
 * values plus the two holders, one for the error and one for the pending request.
 */
package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState

/**
 * Calls [requestDate] for one reminder page: asks for the date dialog of the item.
 */
internal class RequestDateAction(
    @JvmField val live: Boolean,
    @JvmField val busy: Boolean,
    @JvmField val item: NotificationItem,
    @JvmField val binding: String,
    @JvmField val revision: Long,
    @JvmField val draft: ReminderDraft,
    @JvmField val localError: MutableState<String?>,
    @JvmField val pending: MutableState<ReminderDateRequest?>
) : Function0<Any?> {
    /**
     * busy and revision are plain values fixed when the object is built, not holders, so they
     * reflect the moment this instance was made.
     */
    public override fun invoke(): Any? {
        return requestDate(
            this.live,
            this.busy,
            this.item,
            this.binding,
            this.revision,
            this.draft,
            this.localError,
            this.pending
        )
    }
}
