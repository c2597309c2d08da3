/*
 * Defines the decoded form of one applied batch entry and the cap per call; e.g. 120 operations
 * need at least three batch calls.
 */
package ru.elmevio.task.notifications

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

// One applied operation of a batch RPC answer: the client's operation id and the result the server stored for it.
@Serializable
internal data class NotificationBatchApply(val clientOpId: String, val storedResult: JsonElement?)

internal object NotificationContract {
    // At most this many operations go in one batch RPC call.
    const val BATCH_RPC = 50
}
