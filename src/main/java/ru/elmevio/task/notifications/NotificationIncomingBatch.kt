/*
 * Freezes a snapshot's incoming receipts together with its binding and owner, so a receipt can
 * later be acknowledged against a newer snapshot.
 */
package ru.elmevio.task.notifications

class NotificationIncomingBatch internal constructor(snapshot: NotificationSnapshot) {
    val receipts: List<String> = snapshot.incoming.toList()
    private val binding = snapshot.binding
    private val owner = snapshot.owner

    /**
     * Returns current unchanged if its binding or owner differs or the receipt was not in this
     * batch; otherwise it removes that receipt from incoming.
     */
    fun acknowledge(current: NotificationSnapshot, receipt: String): NotificationSnapshot =
        if (current.binding != binding || current.owner != owner || receipt !in receipts) current
        else current.copy(incoming = current.incoming - receipt)
}
