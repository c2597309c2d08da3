package ru.elmevio.task.team

/** Inputs that can request a reload. */
enum class TeamRefreshTrigger {
    /**
     * Under conflation earlier triggers are dropped; only the latest is received.
     */
    FOREGROUND,
    PERIODIC_FALLBACK,
    REALTIME_SUBSCRIBED,
    REALTIME_CHANGE,
    MANUAL,
}
