/*
 * Process-wide lock table mapping each task to the command that owns its writes; every method
 * synchronizes on the object, so each check and its update happen together.
 */
package ru.elmevio.task.notifications

object NotificationWriteFence {
    private val owners = mutableMapOf<String, String>()

    @Synchronized
    fun acquire(task: String, command: String): Boolean {
        val current = owners[task]
        // Re-entrant: the owning command re-acquires successfully, while any other command is
        // refused until release.
        val ok = current == null || current == command
        if (ok) owners[task] = command
        return ok
    }

    @Synchronized
    fun release(task: String, command: String) {
        // A release by a non-owner is silently ignored.
        if (owners[task] == command) owners.remove(task)
    }

    @Synchronized
    fun clear() {
        owners.clear()
    }
}
