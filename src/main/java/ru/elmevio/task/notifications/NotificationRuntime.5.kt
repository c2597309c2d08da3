package ru.elmevio.task.notifications

import android.content.Context
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class NotificationRuntime {
    private val state = MutableStateFlow(NotificationSnapshot())

    private val registrationLease = NotificationRegistrationLease(state)

    companion object {
        @Volatile private var instance: NotificationRuntime? = null
        // Double-checked locking: the @Volatile read skips the lock once the instance exists. Only
        // the application context is passed, so no Activity is held by the singleton.
        fun get(context: Context): NotificationRuntime = instance ?: synchronized(this) {
            instance ?: NotificationRuntime(context.applicationContext).also { instance = it }
        }

        @Serializable
        internal data class BatchRemoteResult(
            val ok: Boolean,
            val operations: List<NotificationBatchApply>
        )

        internal fun synchronizeBatchEvent(
            changes: List<String>,
            runtime: NotificationRuntime,
            binding: String,
            stage: NotificationTraceStage,
            result: NotificationTraceResult = NotificationTraceResult.NONE
        ) {
            (changes.ifEmpty { listOf("") }).forEach {
                runtime.trace(stage, it.ifEmpty { null }, binding, result)
            }
        }

        // The scope holds only while the runtime's binding is unchanged and the signed-in user id
        // still equals the snapshot owner.
        internal fun synchronizeBatchInScope(
            runtime: NotificationRuntime,
            snapshot: NotificationSnapshot,
            client: SupabaseClient
        ): Boolean = runtime.state.value.binding == snapshot.binding && client.auth.currentUserOrNull()?.id == snapshot.owner

        internal suspend fun synchronizeBatchRpc(
            binding: String,
            runtime: NotificationRuntime,
            snapshot: NotificationSnapshot,
            client: SupabaseClient,
            apply: List<String>,
            function: String,
            firstCursor: String,
            extra: JsonObject = buildJsonObject {}
        ): String = withContext(Dispatchers.IO) {
            var cursor = firstCursor
            val batch = apply.filter { it.isNotEmpty() }
            val operations = mutableListOf<NotificationBatchApply>()
            // The range includes batch.size, so an empty list still makes one call that only
            // advances the cursor. With a step of 50, 120 entries go as 50, 50 and 20.
            for (first in 0..batch.size step NotificationContract.BATCH_RPC) {
                val portion = batch.drop(first).take(NotificationContract.BATCH_RPC)
                // The first portion is sent without this check. A later portion whose session has
                // changed throws, and operations gathered from earlier portions are not returned.
                if (first > 0 && !synchronizeBatchInScope(runtime, snapshot, client)) error("session changed")
                // Keys from extra are written first, so p_apply and p_cursor replace any keys of
                // the same name in it.
                val call = client.postgrest.rpc(function, buildJsonObject { extra.forEach { (k, v) -> put(k, v) }; putJsonArray("p_apply") { portion.forEach { add(it) } }; put("p_cursor", cursor) })
                var done = false
                // The first failure is swallowed and the second is rethrown.
                repeat(2) { attempt ->
                    if (!done) kotlin.runCatching {
                        val response = call.decodeAs<JsonObject>()
                        // A reported semantic conflict fails the attempt, not just the entry.
                        if (response["semantic_conflict"]?.jsonPrimitive?.boolean == true) error("semantic conflict")
                        operations += response["operations"]?.jsonArray?.mapNotNull { element ->
                            val item = element.jsonObject
                            // Entries without a non-blank client_op_id are dropped.
                            NotificationBatchApply(item["client_op_id"]?.jsonPrimitive?.content.orEmpty(), item["stored_result"]).takeIf { it.clientOpId.isNotBlank() }
                        }.orEmpty()
                        // A missing or blank sync_token fails the attempt. The new token becomes
                        // the cursor for the next portion.
                        val next = response["sync_token"]?.jsonPrimitive?.content?.takeIf(String::isNotBlank) ?: error("token missing")
                        cursor = next
                        done = true
                    }.getOrElse { if (attempt == 1) throw it }
                }
            }
            // Only success reaches this point, so ok is always true here. Failures leave by
            // exception.
            Json.encodeToString(BatchRemoteResult(true, operations))
        }

        private fun moveRejected(runtime: NotificationRuntime, subject: String, target: Long, reason: NotificationMoveRejection): NotificationMoveResult {
            runtime.trace(NotificationTraceStage.MOVE_REJECTED, subject, target = target)
            return NotificationMoveResult.Rejected(reason)
        }

        // Records the rejection message under its key and refreshes the tray.
        private fun directFromTrayReject(runtime: NotificationRuntime, key: String, message: String) {
            // A newer message for the same key replaces the earlier one.
            runtime.update { it.copy(actionErrors = it.actionErrors + (key to message)) }
            runtime.reconcileTray()
        }
    }

    private fun claimAttempt(binding: String): NotificationAttempt? = synchronized(this) {
        // Only an "unsent" or "unknown" attempt of the current binding is claimed. This returns
        // null if the fence for that subject is held under another id.
        val next = state.value.takeIf { it.binding == binding }?.attempts?.firstOrNull { it.phase in setOf("unsent", "unknown") } ?: return null
        if (!NotificationWriteFence.acquire(next.item.subjectId, next.id)) return null; update { NotificationReducer.sending(it, next.id) }; return next
    }

    fun move(item: NotificationItem, target: Long, binding: String = state.value.binding, keepTray: Boolean = false): NotificationMoveResult = synchronized(this) {
        // Example: binding "b1" and key "k" give "b1:k".
        val subject = binding + ":" + item.key(item.occurrence(target))
        trace(NotificationTraceStage.MOVE_REQUESTED, subject, target = target)
        val current = state.value
        if (current.binding != binding || current.owner.isBlank()) return moveRejected(this, subject, target, NotificationMoveRejection.SESSION_CHANGED)
        // Both no match and more than one match reject as UNAVAILABLE.
        val verified = NotificationReducer.effective(current).singleOrNull { it.generation == item.generation && it.subjectId == item.subjectId } ?: return moveRejected(this, subject, target, NotificationMoveRejection.UNAVAILABLE)
        if (verified.taskVersion != item.taskVersion || verified.planVersion != item.planVersion || verified.reminderVersion != item.reminderVersion) return moveRejected(this, subject, target, NotificationMoveRejection.VERSION_CHANGED)
        // Only personal or request items can move, and both the stored item and the caller's copy
        // must allow planning.
        if ((verified.kind != "personal" && !NotificationReducer.isRequest(verified)) || !verified.canPlan || !item.canPlan) return moveRejected(this, subject, target, NotificationMoveRejection.NOT_ALLOWED)
        if (!NotificationReducer.canMove(current, verified)) return moveRejected(this, subject, target, NotificationMoveRejection.PREVIOUS_COMMAND)
        val replacement = UUID.randomUUID().toString()
        val related = current.attempts.filter { it.item.subjectId == verified.subjectId && it.phase != "conflict" }
        // The fence is held by a pending attempt if there is one, otherwise by the new command.
        val continuation = related.firstOrNull { it.phase == "unknown" }?.id ?: related.firstOrNull { it.phase == "unsent" }?.id ?: replacement
        if (!NotificationWriteFence.acquire(verified.subjectId, continuation)) return moveRejected(this, subject, target, NotificationMoveRejection.WRITE_BUSY)
        try {
            update { NotificationReducer.move(it, item, target, replacement, keepTray = keepTray, changedAt = System.currentTimeMillis()) }
        } catch (_: Exception) {
            // The fence is released only if it was taken for the new command. A pending attempt
            // keeps its fence.
            if (continuation == replacement) NotificationWriteFence.release(verified.subjectId, replacement); return moveRejected(this, subject, target, NotificationMoveRejection.STORAGE_FAILED)
        }
        trace(NotificationTraceStage.MOVE_COMMITTED, subject, replacement, target = target)
        // The new command replaces unsent attempts, so their fence ids are dropped.
        related.filter { it.phase == "unsent" }.forEach { NotificationWriteFence.release(verified.subjectId, it.id) }
        // If an "unknown" attempt exists, it keeps the fence. Otherwise the new command takes it.
        if (related.none { it.phase == "unknown" }) NotificationWriteFence.acquire(verified.subjectId, replacement)
        // The move is already saved, so failures in these follow-ups are ignored rather than
        // reported as a rejection.
        runCatching { reconcileTray() }
        runCatching { schedule() }
        runCatching { requestSync() }
        return NotificationMoveResult.Saved(replacement)
    }

    fun business(item: NotificationItem, action: String, payload: JsonObject = buildJsonObject {}, binding: String = state.value.binding) {
        synchronized(this) {
            val snapshot = state.value
            if (snapshot.binding != binding || snapshot.owner.isBlank()) return
            val current = snapshot.items.singleOrNull { it.generation == item.generation && it.subjectId == item.subjectId } ?: return
            // Only taskVersion is compared here.
            if (current.taskVersion != item.taskVersion) { update { it.copy(error = "Задача изменилась. Проверьте актуальный текст и версию; ваш черновик сохранён.") }; return }
            if (action == "submit" && !current.canComplete) { update { it.copy(error = "Нет прав завершить задачу") }; return }
            if (action == "edit_text" && !current.canEditText) return
            if (action in setOf("accept", "return") && current.kind != "acceptance") return
            if (!connected()) { update { it.copy(error = "Для этого действия нужен интернет") }; return }
            // Any attempt for this subject that is not in conflict blocks a new command. A sync is
            // requested so that its result can arrive.
            if (snapshot.attempts.any { it.item.subjectId == item.subjectId && it.phase != "conflict" }) {
                update { it.copy(error = "Сначала проверьте результат предыдущей команды") }; requestSync(); return
            }
            val opId = UUID.randomUUID().toString()
            if (!NotificationWriteFence.acquire(item.subjectId, opId)) { update { it.copy(error = "Сначала завершите команду в карточке") }; return }
            try {
                update { current ->
                    current.copy(attempts = current.attempts + NotificationAttempt(opId, current.owner, item.copy(), kind = action, command = payload.toString(), phase = "unknown"), error = null)
                }
            } catch (_: Exception) {
                NotificationWriteFence.release(item.subjectId, opId)
                showWriteError(NotificationMoveRejection.STORAGE_FAILED.message)
                return
            }
            requestSync()
        }
    }

    fun refreshRegistration() { registrationLease.invalidate(); requestSync() }
    fun approveFromTray(binding: String, generation: String, version: Long) = synchronized(this) {
        // The decision reads the state and the network state under the same lock as the action.
        val decision = NotificationApproval.decide(state.value, binding, generation, version, networkOnline = connected())
        directFromTray(binding, generation, decision, action = "authorize", payload = """{"approved":true}""")
    }
    fun completeFromTray(binding: String, generation: String, version: Long) = synchronized(this) {
        val decision = NotificationApproval.complete(state.value, binding, generation, version, networkOnline = connected())
        directFromTray(binding, generation, decision, action = "submit", payload = "{}")
    }
    fun acceptanceFromTray(binding: String, generation: String, version: Long, action: String) = synchronized(this) {
        val decision = NotificationApproval.acceptance(state.value, binding, generation, version, networkOnline = connected(), action = action)
        directFromTray(binding, generation, decision, action = action, payload = "{}")
    }
}
