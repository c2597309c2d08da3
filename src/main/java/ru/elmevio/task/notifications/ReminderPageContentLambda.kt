/*
 * Captures what every reminder page needs and serves as the four-argument content of an animated
 * page switch. Each invoke builds a composable lambda that takes an AnimatedContentScope receiver
 * and a ReminderPage. It then calls that lambda in raw form with the scope, the target page, the
 * Composer and the change flags. Only the page varies between calls; everything else comes from
 * the fields.
 */
package ru.elmevio.task.notifications

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * The animated page content: composes [ReminderPageContent] for the target page with the captured
 * values. It is invoked with the AnimatedContentScope, the ReminderPage, the Composer and the
 * change flags, as a composable lambda is.
 */
internal class ReminderPageContentLambda(
    @JvmField val enabled: Boolean,
    @JvmField val livePage: State<Pair<String, String>>,
    @JvmField val panelState: MutableState<ReminderPanelState>,
    @JvmField val onDismiss: () -> Unit,
    @JvmField val busy: MutableState<Boolean>,
    @JvmField val localError: MutableState<String?>,
    @JvmField val liveRevision: State<Long>,
    @JvmField val scope: CoroutineScope,
    @JvmField val runtime: NotificationRuntime,
    @JvmField val binding: String,
    @JvmField val snapshot: State<NotificationSnapshot>,
    val maxHeight: Dp,
    @JvmField val sheetMode: Boolean,
    @JvmField val dateRequest: MutableState<ReminderDateRequest?>,
    @JvmField val requestRevision: Long
) : Function4<Any?, Any?, Any?, Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    public override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        // A new lambda object is built on every invoke. It reads the fields, so every page
        // composed through one instance sees the same holders and the same requestRevision.
        val content: @Composable AnimatedContentScope.(ReminderPage) -> Unit = { page ->
            ReminderPageContent(
                page,
                enabled,
                livePage,
                panelState,
                onDismiss,
                busy,
                localError,
                liveRevision,
                scope,
                runtime,
                binding,
                snapshot,
                maxHeight,
                sheetMode,
                dateRequest,
                requestRevision
            )
        }
        // p1 becomes the receiver and p2 the page. The cast holds because a composable function
        // type takes the Composer and an Int of change flags after its own parameters; an argument
        // of another type throws ClassCastException.
        return (content as (AnimatedContentScope, ReminderPage, Composer, Int) -> Unit)(p1 as AnimatedContentScope, p2 as ReminderPage, p3 as Composer, p4 as Int)
    }
}
