/*
 * Immutable composer state driven by focus, keyboard, child-overlay and submit events; each method
 * returns a new state that callers must keep, and collapse resets all flags.
 */
package ru.elmevio.task.ui

internal data class TaskComposerState(
    val expanded: Boolean = false,
    val sawIme: Boolean = false,
    val childOpen: Boolean = false,
    val restoreFocus: Boolean = false
) {
    fun focus(): TaskComposerState = copy(
        expanded = true
    )

    fun collapse(): TaskComposerState = TaskComposerState()

    // Closing a child restores focus only if the composer was expanded.
    fun childVisibility(open: Boolean): TaskComposerState = copy(
        sawIme = false,
        childOpen = open,
        restoreFocus = !open && expanded
    )

    fun ime(visible: Boolean): TaskComposerState = when {
        childOpen -> this
        visible && expanded -> copy(sawIme = true, restoreFocus = false)
        // The keyboard closing collapses the composer only after it was seen open and when no
        // focus restore is pending.
        !restoreFocus && !visible && sawIme -> collapse()
        else -> this
    }

    fun submitted(success: Boolean): TaskComposerState = if (success) collapse() else this
}
