package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Captures eleven values once; being val, every call forwards the same references.
 */
class `ReminderUiKt$$ExternalSyntheticLambda10`(
    @JvmField val `f$0`: NotificationRuntime,
    @JvmField val `f$1`: NotificationItem,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: String,
    @JvmField val `f$6`: CoroutineScope,
    @JvmField val `f$7`: State<*>,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: State<*>
) : Function0<Any?> {
    /**
     * Three String fields sit at f$2, f$3 and f$5; their positions, not their types, tell the
     * target which is which.
     */
    @Suppress("UNCHECKED_CAST")
    public override fun invoke(): Any? {
        return moveItem(
            this.`f$0`,
            this.`f$1`,
            this.`f$2`,
            this.`f$3`,
            this.`f$4`,
            this.`f$5`,
            this.`f$6`,
            this.`f$7` as State<Pair<String, String>>,
            this.`f$8` as MutableState<Boolean>,
            this.`f$9` as MutableState<String?>,
            this.`f$10` as State<Long>
        )
    }
}
