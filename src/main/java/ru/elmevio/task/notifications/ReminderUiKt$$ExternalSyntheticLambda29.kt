package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Captures six values, three of them State; nothing but position tells the target which State is
 * which.
 */
class `ReminderUiKt$$ExternalSyntheticLambda29`(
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
    public override fun invoke(): Any? {
        return ReminderUiKt.`$r8$lambda$Bs__a_Rn84SUr1LBej9ZWpo_hw4`(
            this.`f$0`,
            this.`f$1`,
            this.`f$2`,
            this.`f$3`,
            this.`f$4`,
            this.`f$5`
        )
    }
}
