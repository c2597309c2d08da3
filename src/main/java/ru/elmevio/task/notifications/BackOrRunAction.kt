package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Captures six values, including a Function0 in f$1 that is passed through, not invoked here.
 */
class `ReminderUiKt$$ExternalSyntheticLambda55`(
    @JvmField val `f$0`: String,
    @JvmField val `f$1`: Function0<*>,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: NotificationItem,
    @JvmField val `f$4`: State<*>,
    @JvmField val `f$5`: MutableState<*>
) : Function0<Any?> {
    /**
     * Forwards in declaration order.
     */
    @Suppress("UNCHECKED_CAST")
    public override fun invoke(): Any? {
        return backOrRun(
            this.`f$2`,
            this.`f$3`,
            this.`f$0`,
            this.`f$4` as State<Pair<String, String>>,
            this.`f$5` as MutableState<ReminderPanelState>,
            this.`f$1` as () -> Unit
        )
    }
}
