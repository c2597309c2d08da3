/*
 * Stores two interaction sources and the gesture callbacks of a task action row, then hands them
 * to taskActionRow each time Compose invokes it. The fields are private and fixed at construction,
 * so new callbacks need a new instance. The interaction sources are passed as the same objects, so
 * the row and whoever created them share one interaction stream.
 */
package ru.elmevio.task.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composer

/** Passes the captured interaction sources and callbacks on to [taskActionRow] with the current composer. */
class TaskActionRowContent(
    private val interactionSource: MutableInteractionSource,
    private val onClick: () -> Unit,
    private val focusSource: MutableInteractionSource,
    private val onFocus: () -> Unit,
    private val onLongClick: () -> Unit,
    private val enabled: Boolean,
    private val onHold: () -> Unit,
    private val onRelease: () -> Unit,
    private val onCancel: () -> Unit,
    private val onSwipe: () -> Unit,
    private val onDrag: (() -> Unit)?
) : Function2<Composer, Int, Unit> {

    /**
     * composer and changed come from the invoking call, not from construction, and go last after
     * the eleven stored values.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // interactionSource and focusSource are both MutableInteractionSource, and most callbacks
        // are () -> Unit, so their order must match taskActionRow exactly. onDrag may be null and
        // is passed through as is.
        taskActionRow(
            interactionSource,
            onClick,
            focusSource,
            onFocus,
            onLongClick,
            enabled,
            onHold,
            onRelease,
            onCancel,
            onSwipe,
            onDrag,
            composer,
            changed
        )
    }
}
