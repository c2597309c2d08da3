/*
 * Notification surface keyed by string tag: post reports success, cancel removes, activeTags lists
 * what is shown.
 */
package ru.elmevio.task.notifications

interface NotificationTray {
    fun post(tag: String, emission: NotificationEmission): Boolean
    fun cancel(tag: String)
    fun activeTags(): Set<String>
}
