package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Captures nine values and adds one call argument, which must be a String.
 */
internal class `ReminderUiKt$$ExternalSyntheticLambda30`(
    @JvmField val `f$0`: CoroutineScope,
    @JvmField val `f$1`: ReminderDateRequest,
    @JvmField val `f$2`: NotificationRuntime,
    @JvmField val `f$3`: MutableState<*>,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: State<*>,
    @JvmField val `f$7`: State<*>,
    @JvmField val `f$8`: State<*>
) : Function1<Any?, Any?> {
    /**
     * p0 is cast unchecked; null or any non-String argument throws here, before the target runs.
     */
    @Suppress("UNCHECKED_CAST")
    public override fun invoke(p0: Any?): Any? {
        return onOptionSelected(
            this.`f$0`,
            this.`f$1`,
            this.`f$2`,
            this.`f$3` as MutableState<Boolean>,
            this.`f$4` as MutableState<String?>,
            this.`f$5` as MutableState<ReminderDateRequest?>,
            this.`f$6` as State<Long>,
            this.`f$7` as State<Boolean>,
            this.`f$8` as State<Pair<String, String>>,
            p0 as String
        )
    }
}
