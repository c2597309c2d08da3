/*
 * Holds one recorded command on a team task and turns it into a TaskWriteAttempt. That attempt is
 * either the original command or, once a reverse command id is set, a request to reverse it.
 */
package ru.elmevio.task.team

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
data class CompletionEntry(
    val owner: String,
    val team: String,
    val taskId: String,
    val commandId: String,
    val version: Long,
    val action: String,
    val payload: JsonObject,
    val section: String?,
    val beforeId: String?,
    val afterId: String?,
    val resultStatus: String,
    val canReverse: Boolean,
    val desiredReverse: Boolean = false,
    val reverseCommandId: String? = null,
    val confirmedVersion: Long? = null,
    val settled: Boolean = false,
    val reverseVersion: Long? = null,
    val viewMember: String = owner,
    val anchorDay: String? = null,
    val dispatched: Boolean = false,
    val reverseDispatched: Boolean = false,
    val orderSnapshot: Boolean = false,
    val originalMovedAt: Long? = null,
    val originalControlAt: Long? = null,
    val actionOrder: Long = 0L
) {
    /**
     * Replaces the generated data-class string so that logging an entry prints no field values,
     * including the payload.
     */
    override fun toString(): String = "CompletionEntry(redacted)"

    /**
     * With reverseCommandId null, sends the stored command unchanged. Otherwise sends
     * reverse_completion under the reverse id, referencing commandId and expecting
     * confirmedVersion, which must then be non-null or requireNotNull throws
     * IllegalArgumentException.
     */
    fun attempt(): TaskWriteAttempt =
        TaskWriteAttempt(
            commandId = reverseCommandId ?: commandId,
            userId = owner,
            teamId = team,
            taskId = taskId,
            expectedVersion = if (reverseCommandId == null) version else requireNotNull(confirmedVersion),
            action = if (reverseCommandId == null) action else "reverse_completion",
            payload = if (reverseCommandId == null) payload else buildJsonObject { put("previousCommandId", commandId) }
        )
}
