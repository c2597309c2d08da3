package ru.elmevio.task.notifications

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Captures seventeen values and takes two call arguments, a Composer and an Int, which are passed
 * after the captured fields.
 */
class `ReminderUiKt$$ExternalSyntheticLambda28`(
    @JvmField val `f$0`: NotificationItem,
    @JvmField val `f$1`: ReminderDraft,
    @JvmField val `f$2`: State<*>,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: State<*>,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: Function0<*>,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: State<*>,
    @JvmField val `f$10`: CoroutineScope,
    @JvmField val `f$11`: NotificationRuntime,
    @JvmField val `f$12`: String,
    @JvmField val `f$13`: Float,
    @JvmField val `f$14`: Boolean,
    @JvmField val `f$15`: MutableState<*>,
    @JvmField val `f$16`: Long
) : Function2<Any?, Any?, Any?> {
    /**
     * Both arguments are cast unchecked. A non-Composer p1 throws ClassCastException, and a null
     * or non-Int p2 fails the Int cast before the target runs.
     */
    @Suppress("UNCHECKED_CAST")
    public override fun invoke(p1: Any?, p2: Any?): Any? {
        val content: @Composable () -> Unit = {
            ReminderPanelContent(
                this.`f$0`,
                this.`f$1`,
                this.`f$2` as State<NotificationSnapshot>,
                this.`f$3`,
                this.`f$4` as State<Pair<String, String>>,
                this.`f$5` as MutableState<ReminderPanelState>,
                this.`f$6` as () -> Unit,
                this.`f$7` as MutableState<Boolean>,
                this.`f$8` as MutableState<String?>,
                this.`f$9` as State<Long>,
                this.`f$10`,
                this.`f$11`,
                this.`f$12`,
                Dp(this.`f$13`),
                this.`f$14`,
                this.`f$15` as MutableState<ReminderDateRequest?>,
                this.`f$16`
            )
        }
        return (content as (Composer, Int) -> Unit)(p1 as Composer, p2 as Int)
    }
}
