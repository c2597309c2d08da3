package ru.elmevio.task.notifications

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Captures fifteen values. The four call arguments follow them in order: AnimatedContentScope,
 * ReminderPage, Composer and Int.
 */
class `ReminderUiKt$$ExternalSyntheticLambda56`(
    @JvmField val `f$0`: Boolean,
    @JvmField val `f$1`: State<*>,
    @JvmField val `f$2`: MutableState<*>,
    @JvmField val `f$3`: Function0<*>,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: State<*>,
    @JvmField val `f$7`: CoroutineScope,
    @JvmField val `f$8`: NotificationRuntime,
    @JvmField val `f$9`: String,
    @JvmField val `f$10`: State<*>,
    @JvmField val `f$11`: Float,
    @JvmField val `f$12`: Boolean,
    @JvmField val `f$13`: MutableState<*>,
    @JvmField val `f$14`: Long
) : Function4<Any?, Any?, Any?, Any?, Any?> {
    /**
     * All four casts are to non-null types, so a null or mistyped argument throws before the
     * target is reached. Captured fields keep their declaration order.
     */
    public override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        return ReminderUiKt.`$r8$lambda$dFTem7bgmrkWB6t5SIAlk096pAA`(
            this.`f$0`,
            this.`f$1`,
            this.`f$2`,
            this.`f$3`,
            this.`f$4`,
            this.`f$5`,
            this.`f$6`,
            this.`f$7`,
            this.`f$8`,
            this.`f$9`,
            this.`f$10`,
            this.`f$11`,
            this.`f$12`,
            this.`f$13`,
            this.`f$14`,
            p1 as AnimatedContentScope,
            p2 as ReminderPage,
            p3 as Composer,
            p4 as Int
        )
    }
}
