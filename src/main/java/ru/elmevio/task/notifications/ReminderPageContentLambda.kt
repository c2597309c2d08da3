package ru.elmevio.task.notifications

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp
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
    @Suppress("UNCHECKED_CAST")
    public override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        val content: @Composable AnimatedContentScope.(ReminderPage) -> Unit = { page ->
            ReminderPageContent(
                page,
                `f$0`,
                `f$1` as State<Pair<String, String>>,
                `f$2` as MutableState<ReminderPanelState>,
                `f$3` as () -> Unit,
                `f$4` as MutableState<Boolean>,
                `f$5` as MutableState<String?>,
                `f$6` as State<Long>,
                `f$7`,
                `f$8`,
                `f$9`,
                `f$10` as State<NotificationSnapshot>,
                Dp(`f$11`),
                `f$12`,
                `f$13` as MutableState<ReminderDateRequest?>,
                `f$14`
            )
        }
        return (content as (AnimatedContentScope, ReminderPage, Composer, Int) -> Unit)(p1 as AnimatedContentScope, p2 as ReminderPage, p3 as Composer, p4 as Int)
    }
}
