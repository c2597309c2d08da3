/*
 * Both counters only grow and are read or written under the instance lock. run holds the lock only
 * for the copy, so sync itself runs unlocked.
 */
package ru.elmevio.task.notifications

/**
 * Counts sync requests. A run handles every request made before it started; pending() tells whether
 * another request arrived since the last run started, so the job asks the OS for one more run.
 */
internal class NotificationSyncControl(private val now: () -> Long) {
    private var requested = 0L
    private var handled = 0L

    @Synchronized
    fun request() {
        requested += 1
    }

    suspend fun <T> run(sync: suspend () -> T): T {
        // E.g. two requests, then run: handled becomes 2. A third request during sync makes
        // pending true.
        synchronized(this) { handled = requested }
        return sync()
    }

    @Synchronized
    fun pending(): Boolean = requested > handled
}
