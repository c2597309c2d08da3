package ru.elmevio.task.team

/** Transitions between realtime connection states. */
enum class TeamRealtimeTransition {
    /**
     * Names mirror the states they lead to; START corresponds to CONNECTING.
     */
    START,
    SUBSCRIBED,
    RETRY,
    STOP,
}
