package ru.elmevio.task.team

/** Current state of the invalidation stream. */
enum class TeamRealtimeState {
    DISCONNECTED,
    CONNECTING,
    /**
     * Counterpart of the SUBSCRIBED transition and event.
     */
    SUBSCRIBED,
    RETRYING,
}
