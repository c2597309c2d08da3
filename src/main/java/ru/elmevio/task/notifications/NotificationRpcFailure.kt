/*
 * Carries the error code and status of a failed notification RPC.
 */
package ru.elmevio.task.notifications

internal class NotificationRpcFailure(val code: String, val status: Int) : Exception("Notification RPC failed")
