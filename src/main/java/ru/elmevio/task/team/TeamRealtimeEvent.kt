package ru.elmevio.task.team

/** Events that may invalidate a displayed team snapshot. */
enum class TeamRealtimeEvent {
    /**
     * Subscription acknowledgement; TeamRefreshPolicy refreshes on it like on row changes.
     */
    SUBSCRIBED,
    ROW_INSERTED,
    ROW_UPDATED,
    ROW_DELETED,
    ROW_SELECTED,
}
