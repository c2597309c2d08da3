/*
 * Tracks whether a push registration has to be sent again for a binding. Callers begin a request,
 * send it, then confirm it. invalidate bumps the epoch, so confirm ignores any request begun
 * before that. An accepted registration counts as current for six hours.
 */
package ru.elmevio.task.notifications

class NotificationRegistrationLease(private val now: () -> Long) {
    data class Request(
        val epoch: Long,
        val binding: String,
        val registration: Pair<String, String?>
    )

    private var epoch = 0L
    private var accepted: Triple<String, String, String?>? = null
    private var acceptedAt = 0L

    @Synchronized
    fun needed(binding: String, registration: Pair<String, String?>): Boolean {
        if (accepted != Triple(binding, registration.first, registration.second)) return true
        val elapsed = now() - acceptedAt
        // Six hours is 21,600,000 ms. A negative elapsed time, from a clock going backwards, also
        // forces renewal.
        return elapsed !in 0 until 6 * 60 * 60 * 1000L
    }

    @Synchronized
    fun begin(binding: String, registration: Pair<String, String?>): Request? =
        if (needed(binding, registration)) Request(epoch, binding, registration) else null

    @Synchronized
    fun confirm(request: Request) {
        if (request.epoch != epoch) return
        accepted = Triple(request.binding, request.registration.first, request.registration.second)
        acceptedAt = now()
    }

    @Synchronized
    fun invalidate() {
        epoch += 1
        accepted = null
    }
}
