package ru.elmevio.task.notifications

/**
 * Bound reference: the lambda keeps this runtime and calls its `requestSync`.
 */
internal fun NotificationRuntime.requestSyncAction(): () -> Unit = this::requestSync
