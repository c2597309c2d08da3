package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Captures twelve values. f$0 and f$6 are both String, and f$3, f$9 and f$10 are all MutableState,
 * so only position separates them.
 */
class `ReminderUiKt$$ExternalSyntheticLambda16`(
    @JvmField val `f$0`: String,
    @JvmField val `f$1`: NotificationItem,
    @JvmField val `f$2`: ReminderDraft,
    @JvmField val `f$3`: MutableState<*>,
    @JvmField val `f$4`: NotificationRuntime,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: String,
    @JvmField val `f$7`: CoroutineScope,
    @JvmField val `f$8`: State<*>,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: MutableState<*>,
    @JvmField val `f$11`: State<*>
) : Function0<Any?> {
    /**
     * Returns whatever the target returns, typed as Any?.
     */
    @Suppress("UNCHECKED_CAST")
    public override fun invoke(): Any? {
        return saveText(
            this.`f$0`,
            this.`f$1`,
            this.`f$2`,
            this.`f$3` as MutableState<ReminderPanelState>,
            this.`f$4`,
            this.`f$5`,
            this.`f$6`,
            this.`f$7`,
            this.`f$8` as State<Pair<String, String>>,
            this.`f$9` as MutableState<Boolean>,
            this.`f$10` as MutableState<String?>,
            this.`f$11` as State<Long>
        )
    }
}
