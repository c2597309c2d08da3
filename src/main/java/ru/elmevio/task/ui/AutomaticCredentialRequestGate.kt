/*
 * One-shot gate: only the first tryAcquire returns true, and markAttempted closes it without
 * acquiring.
 */
package ru.elmevio.task.ui

class AutomaticCredentialRequestGate {
    private var attempted = false

    fun tryAcquire(): Boolean {
        if (attempted) return false
        attempted = true
        return true
    }

    fun markAttempted() {
        attempted = true
    }
}
