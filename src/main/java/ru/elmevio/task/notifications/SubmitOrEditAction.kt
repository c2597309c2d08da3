package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Captures eleven values. f$2 and f$6 are both String, and f$4, f$8 and f$9 are MutableState, so
 * only position separates them.
 */
class `ReminderUiKt$$ExternalSyntheticLambda8`(
    @JvmField val `f$0`: NotificationItem,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: State<*>,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: NotificationRuntime,
    @JvmField val `f$6`: String,
    @JvmField val `f$7`: CoroutineScope,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: State<*>
) : Function0<Any?> {
    /**
     * Returns the target's result unchanged.
     */
    @Suppress("UNCHECKED_CAST")
    public override fun invoke(): Any? {
        return submitOrEdit(
            this.`f$0`,
            this.`f$1`,
            this.`f$2`,
            this.`f$3` as State<Pair<String, String>>,
            this.`f$4` as MutableState<ReminderPanelState>,
            this.`f$5`,
            this.`f$6`,
            this.`f$7`,
            this.`f$8` as MutableState<Boolean>,
            this.`f$9` as MutableState<String?>,
            this.`f$10` as State<Long>
        )
    }
}
