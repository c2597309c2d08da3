/*
 * Wraps one runIfOnPage call as a no-argument function object; every argument is fixed at
 * construction, and livePage is passed as a State so runIfOnPage reads its current value.
 */
package ru.elmevio.task.notifications

import androidx.compose.runtime.State

/**
 * Calls [runIfOnPage]: runs action only while the item's page is the one shown.
 */
class RunIfOnPageAction(
    @JvmField val live: Boolean,
    @JvmField val item: NotificationItem,
    @JvmField val mode: String,
    @JvmField val action: () -> Unit,
    @JvmField val livePage: State<Pair<String, String>>
) : Function0<Any?> {
    public override fun invoke(): Any? {
        // The argument order differs from the field order: livePage goes before action.
        return runIfOnPage(
            this.live,
            this.item,
            this.mode,
            this.livePage,
            this.action
        )
    }
}
