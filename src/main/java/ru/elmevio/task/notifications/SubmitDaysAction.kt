package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Captures twelve values; four are String (f$2, f$3, f$4, f$6), so reordering them compiles but
 * changes meaning.
 */
class `ReminderUiKt$$ExternalSyntheticLambda66`(
    @JvmField val `f$0`: NotificationRuntime,
    @JvmField val `f$1`: NotificationItem,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: String,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: String,
    @JvmField val `f$7`: CoroutineScope,
    @JvmField val `f$8`: State<*>,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: MutableState<*>,
    @JvmField val `f$11`: State<*>
) : Function0<Any?> {
    /**
     * Forwards positionally and returns the target's result unchanged, typed as Any?.
     */
    @Suppress("UNCHECKED_CAST")
    public override fun invoke(): Any? {
        return submitDays(
            this.`f$0`,
            this.`f$1`,
            this.`f$2`,
            this.`f$3`,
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
