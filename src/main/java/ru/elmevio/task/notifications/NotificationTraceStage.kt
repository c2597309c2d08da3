/*
 * Named checkpoints, grouped by declaration into lifecycle, callback intake, job scheduling, sync
 * and auth, feed and receipt, posting, moves, alarms and generation checks, so a capture can show
 * how far each notification got.
 */
package ru.elmevio.task.notifications

/**
 * Diagnostic stages recorded in a notification trace capture.
 */
enum class NotificationTraceStage {
    ENABLED,
    PROCESS_START,
    FOREGROUND,
    BACKGROUND,
    SDK_CALLBACK,
    CALLBACK_REJECTED,
    INCOMING_COMMITTED,
    INCOMING_STORAGE_FAILED,
    WORK_REQUESTED,
    JOB_SCHEDULED,
    JOB_REJECTED,
    JOB_START,
    JOB_STOP,
    JOB_FINISH,
    SYNC_START,
    AUTH_WAIT,
    AUTH_REFRESH_REQUEST,
    AUTH_READY,
    SYNC_OK,
    SYNC_FAILED,
    SYNC_CANCELLED,
    FEED_START,
    FEED_OK,
    FEED_FAILED,
    RECEIPT_START,
    RECEIPT_OK,
    POST_ATTEMPT,
    POST_RETURNED,
    POST_BLOCKED,
    POST_FAILED,
    MOVE_REQUESTED,
    MOVE_COMMITTED,
    MOVE_REJECTED,
    ALARM_SCHEDULED_EXACT,
    ALARM_SCHEDULED_INEXACT,
    ALARM_CANCELLED,
    ALARM_FAILED,
    ALARM_RECEIVED,
    GENERATION_CHECKED
}
