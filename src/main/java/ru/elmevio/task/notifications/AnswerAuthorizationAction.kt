package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Same types as ReminderUiKt$$ExternalSyntheticLambda1, but NotificationItem comes first and
 * NotificationRuntime third; the order here must match this class's own target.
 */
class `ReminderUiKt$$ExternalSyntheticLambda68`(
    @JvmField val `f$0`: NotificationItem,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: NotificationRuntime,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: CoroutineScope,
    @JvmField val `f$6`: State<*>,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: State<*>
) : Function0<Any?> {
    /**
     * Fields are val, so repeat calls forward identical references.
     */
    @Suppress("UNCHECKED_CAST")
    public override fun invoke(): Any? {
        return answerAuthorization(
            this.`f$0`,
            this.`f$1`,
            this.`f$2`,
            this.`f$3`,
            this.`f$4`,
            this.`f$5`,
            this.`f$6` as State<Pair<String, String>>,
            this.`f$7` as MutableState<Boolean>,
            this.`f$8` as MutableState<String?>,
            this.`f$9` as State<Long>
        )
    }
}
