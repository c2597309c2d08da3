/*
 * Recomputes each notification item's canEditText flag from a workspace JSON. It does so only when
 * the feed receipt matches the snapshot's revision, owner and binding; otherwise the snapshot is
 * returned unchanged.
 */
package ru.elmevio.task.notifications

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

internal object NotificationTextRights {
    fun enrich(current: NotificationSnapshot, revision: Long, receipt: NotificationFeedReceipt, workspace: JsonObject): NotificationSnapshot {
        if (revision != receipt.revision || current.owner != receipt.owner || current.binding != receipt.binding) return current
        // Tasks are keyed by id; when ids repeat, the last task wins.
        val tasks = workspace["tasks"]?.jsonArray.orEmpty().associateBy { it.jsonObject["id"]?.jsonPrimitive?.content.orEmpty() }
        return current.copy(items = current.items.map { item ->
            val task = tasks[item.subjectId]?.jsonObject
            // An item is editable only if it is personal, the receipt records this subject and
            // version for its generation, and the workspace task has the same version with
            // canEditContent true; any missing value gives false.
            val active = item.kind == "personal" &&
                receipt.versions[item.generation] == (item.subjectId to item.taskVersion) &&
                task != null &&
                task["version"]?.jsonPrimitive?.longOrNull == item.taskVersion &&
                task["permissions"]?.jsonObject?.get("canEditContent")?.jsonPrimitive?.booleanOrNull == true
            item.copy(canEditText = active)
        })
    }
}
