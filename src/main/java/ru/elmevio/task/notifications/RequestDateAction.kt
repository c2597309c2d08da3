package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState

/**
 * Captures eight values, including two leading Booleans whose order alone distinguishes them.
 */
class `ReminderUiKt$$ExternalSyntheticLambda12`(
    @JvmField val `f$0`: Boolean,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: NotificationItem,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Long,
    @JvmField val `f$5`: ReminderDraft,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>
) : Function0<Any?> {
    /**
     * Forwards fields positionally and returns the target's result unchanged.
     */
    @Suppress("UNCHECKED_CAST")
    public override fun invoke(): Any? {
        return requestDate(
            this.`f$0`,
            this.`f$1`,
            this.`f$2`,
            this.`f$3`,
            this.`f$4`,
            this.`f$5`,
            this.`f$6` as MutableState<String?>,
            this.`f$7` as MutableState<ReminderDateRequest?>
        )
    }
}
