package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Captures six values, three of them State; nothing but position tells the target which State is
 * which.
 */
internal class `ReminderUiKt$$ExternalSyntheticLambda29`(
    @JvmField val `f$0`: ReminderDateRequest,
    @JvmField val `f$1`: NotificationRuntime,
    @JvmField val `f$2`: MutableState<*>,
    @JvmField val `f$3`: State<*>,
    @JvmField val `f$4`: State<*>,
    @JvmField val `f$5`: State<*>
) : Function0<Any?> {
    /**
     * Forwards in declaration order.
     */
    @Suppress("UNCHECKED_CAST")
    public override fun invoke(): Any? {
        return clearIfBelongs(
            this.`f$0`,
            this.`f$1`,
            this.`f$2` as MutableState<ReminderDateRequest?>,
            this.`f$3` as State<Long>,
            this.`f$4` as State<Boolean>,
            this.`f$5` as State<Pair<String, String>>
        )
    }
}
