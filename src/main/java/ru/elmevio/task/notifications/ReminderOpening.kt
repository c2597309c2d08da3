/*
 * Lets enter compute its result only on the first call per visit, until leave resets active.
 */
package ru.elmevio.task.notifications

class ReminderOpening(
    var active: Boolean = false,
) {
    fun enter(
        state: ReminderPermissionState,
        warn: Boolean,
        offered: Boolean,
    ): Boolean {
        if (active) return false
        active = true
        // When notifications are blocked, warn decides the result; otherwise it is true only if
        // setup is needed and nothing was offered yet.
        return if (state.notificationBlocked) {
            warn
        } else {
            !offered && state.setupNeeded
        }
    }

    fun leave(changingConfiguration: Boolean, settings: Boolean) {
        // During a configuration change or with settings set, active stays true, so the next enter
        // returns false.
        if (!changingConfiguration && !settings) active = false
    }
}
