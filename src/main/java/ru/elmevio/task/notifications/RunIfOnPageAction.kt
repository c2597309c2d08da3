package ru.elmevio.task.notifications

import androidx.compose.runtime.State

/**
 * Captures five values, including a Function0 in f$3 that is handed on, not called here.
 */
class `ReminderUiKt$$ExternalSyntheticLambda7`(
    @JvmField val `f$0`: Boolean,
    @JvmField val `f$1`: NotificationItem,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: Function0<*>,
    @JvmField val `f$4`: State<*>
) : Function0<Any?> {
    @Suppress("UNCHECKED_CAST")
    public override fun invoke(): Any? {
        return runIfOnPage(
            this.`f$0`,
            this.`f$1`,
            this.`f$2`,
            this.`f$4` as State<Pair<String, String>>,
            this.`f$3` as () -> Unit
        )
    }
}
