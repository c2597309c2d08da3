package ru.elmevio.task.ui

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class TaskSheetDismissal {
    private var closing = false
    private var completed = false
    private var active = true

    fun dispose() {
        active = false
    }

    /**
     * Runs [hide] and then calls [onHidden] at most once, only while still active
     * and if the coroutine was not cancelled during the hide.
     */
    suspend fun close(
        hide: suspend () -> Unit,
        onHidden: () -> Unit,
    ) {
        // Calls made while hiding, after completion or after dispose are ignored.
        if (!active || closing || completed) return
        closing = true
        try {
            hide()
            // If cancelled during hide, this throws and onHidden is skipped; finally still lets a
            // later close retry.
            currentCoroutineContext().ensureActive()
            if (active && !completed) {
                completed = true
                onHidden()
            }
        } finally {
            closing = false
        }
    }
}
