/*
 * Captures everything the reminder sheet needs and stands in for its composable content. Each
 * invoke builds a no-argument composable lambda over the fields and calls it in raw form with the
 * Composer and change flags it was given. item and draft are fixed per instance, while the State
 * and MutableState fields are the screen's live holders.
 */
package ru.elmevio.task.notifications

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * The reminder sheet's content: composes [ReminderPanelContent] with the captured values. It is
 * invoked with the Composer and the change flags, as a composable lambda is.
 */
internal class ReminderPanelContentLambda(
    @JvmField val item: NotificationItem,
    @JvmField val draft: ReminderDraft,
    @JvmField val snapshot: State<NotificationSnapshot>,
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
    val maxHeight: Dp,
    @JvmField val sheetMode: Boolean,
    @JvmField val dateRequest: MutableState<ReminderDateRequest?>,
    @JvmField val requestRevision: Long
) : Function2<Any?, Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    public override fun invoke(p1: Any?, p2: Any?): Any? {
        // requestRevision is a plain Long fixed when the object is built, while liveRevision is a
        // holder whose value can move on afterwards; both reach ReminderPanelContent.
        val content: @Composable () -> Unit = {
            ReminderPanelContent(
                this.item,
                this.draft,
                this.snapshot,
                this.enabled,
                this.livePage,
                this.panelState,
                this.onDismiss,
                this.busy,
                this.localError,
                this.liveRevision,
                this.scope,
                this.runtime,
                this.binding,
                this.maxHeight,
                this.sheetMode,
                this.dateRequest,
                this.requestRevision
            )
        }
        // The cast depends on a composable () -> Unit taking the Composer and an Int of change
        // flags; arguments of other types throw ClassCastException.
        return (content as (Composer, Int) -> Unit)(p1 as Composer, p2 as Int)
    }
}
