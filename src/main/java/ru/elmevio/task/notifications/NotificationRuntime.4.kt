package ru.elmevio.task.notifications

import android.content.Context
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.exception.PostgrestRestException
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import ru.elmevio.task.auth.SupabaseClientProvider
import ru.elmevio.task.team.taskCommandParameters
import ru.elmevio.task.team.taskWriteIsDefinitive
import java.time.Instant
import java.util.concurrent.CancellationException

class NotificationRuntime private constructor(
    private val context: Context
) {
    companion object {
        @Volatile
        private var instance: NotificationRuntime? = null

        /**
         * Double-checked locking on a volatile field gives one instance per process. Only the
         * application context is kept, never the caller's.
         */
        fun get(context: Context): NotificationRuntime =
            instance ?: synchronized(this) {
                instance ?: NotificationRuntime(
                    context.applicationContext
                ).also { instance = it }
            }
    }

    private val json = Json { ignoreUnknownKeys = true }
    private val state: StateFlow<NotificationSnapshot> =
        MutableStateFlow(NotificationSnapshot())
    private val syncLock = Mutex()
    private val rightsSignals = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    private val registrationLease = NotificationRegistrationLease()

    private suspend fun synchronizeBatch(
        run: String,
        keys: List<String>,
        asyncRights: Boolean
    ) {
        fun event(stage: NotificationTraceStage, detail: String? = null) {
            trace(stage, detail ?: keys.joinToString(","), run)
        }

        // Filled inside the lock, executed after it has been released.
        var rightsTask: (suspend () -> Unit)? = null
        // The whole sync runs under syncLock, so batches never overlap. The rights fetch is only
        // captured here and runs after the lock is released, so it never holds up the next batch.
        syncLock.withLock {
            val initial = state.value
            // The plan is built from the starting snapshot, so only receipts pending at that
            // moment are acknowledged in this run.
            val plan = NotificationIncomingBatch(initial)
            // With no owner there is nothing to sync. The batch returns quietly and no rights task
            // is produced.
            if (initial.owner.isBlank()) return@withLock
            if (!connected()) {
                throw NotificationSyncUnavailable(
                    NotificationTraceResult.NETWORK
                )
            }
            val client = SupabaseClientProvider.client

            // This is true only while the owner and binding match the snapshot taken at the start
            // and a session still exists. Each check follows a suspension, so results are dropped
            // after a sign-out or rebinding.
            fun inScope(): Boolean {
                val current = state.value
                return current.owner == initial.owner &&
                    current.binding == initial.binding &&
                    client.auth.currentSessionOrNull() != null
            }

            event(NotificationTraceStage.AUTH_WAIT)
            // If auth does not initialise within 20 seconds, the timeout cancels the batch with an
            // exception.
            withTimeout(20_000) {
                client.auth.awaitInitialization()
            }
            val accessToken = client.auth.currentSessionOrNull()
                ?.accessToken
                ?: throw NotificationSyncUnavailable(
                    NotificationTraceResult.AUTH
                )
            event(NotificationTraceStage.AUTH_READY)

            suspend fun rpc(
                name: String,
                body: JsonObject = JsonObject(emptyMap())
            ): String = client.postgrest.rpc(name, body).data

            val items = json.decodeFromString<List<NotificationItem>>(
                rpc("list_my_notifications")
            )
            if (!inScope()) return@withLock
            acceptFeed(initial.binding, items)
            val registration = providerRegistration()
            val request = registrationLease.begin(
                initial.binding,
                registration
            )
            if (request != null) {
                rpc(
                    "register_notification_device",
                    buildJsonObject {
                        put("installation_id", initial.installation)
                        put("binding_id", initial.binding)
                        put("installation_secret", initial.installationProof)
                        put("transport", registration.first)
                        registration.second?.let {
                            put("transport_address", it)
                        }
                    }
                )
                // The lease is confirmed only when the scope still matches after the registration
                // call.
                if (inScope()) {
                    registrationLease.confirm(request)
                }
            }
            if (!inScope()) return@withLock

            // Planning times are optional: a failed fetch does not stop the batch.
            try {
                val times = json.parseToJsonElement(
                    rpc("get_my_planning_times")
                ).jsonObject
                acceptTimes(
                    initial.binding,
                    times.getValue("morningMinutes").jsonPrimitive.int,
                    times.getValue("eveningMinutes").jsonPrimitive.int
                )
            } catch (error: CancellationException) {
                throw error
            } catch (ignored: Exception) {
            }

            // Send pending user actions one by one until none are left.
            while (inScope()) {
                // A null attempt means nothing is pending.
                val attempt = claimAttempt(initial.binding) ?: break
                try {
                    val function = when (attempt.action) {
                        "move" -> "move_my_notification"
                        "edit_text" -> "task_command"
                        else -> "act_on_notification"
                    }
                    val body = buildJsonObject {
                        put("command_id", attempt.id)
                        when (attempt.action) {
                            "move" -> {
                                put("task_id", attempt.item.subjectId)
                                put("expected_version", attempt.item.taskVersion)
                                put("plan_version", attempt.item.planVersion)
                                put(
                                    "reminder_version",
                                    attempt.item.reminderVersion
                                )
                                put("generation", attempt.item.generation)
                                put(
                                    "target_at",
                                    Instant.ofEpochMilli(
                                        requireNotNull(attempt.targetAtMs)
                                    ).toString()
                                )
                            }
                            "edit_text" -> taskCommandParameters(
                                attempt.item.subjectId,
                                "edit_text",
                                attempt.item.taskVersion,
                                json.parseToJsonElement(attempt.payload)
                                    .jsonObject,
                                attempt.id
                            ).forEach { (key, value) -> put(key, value) }
                            else -> {
                                put("subject_id", attempt.item.subjectId)
                                put("expected_version", attempt.item.taskVersion)
                                put("generation_id", attempt.item.generation)
                                put("action_name", attempt.action)
                                put(
                                    "payload",
                                    json.parseToJsonElement(attempt.payload)
                                )
                            }
                        }
                    }
                    val receipt = json.parseToJsonElement(
                        rpc(function, body)
                    ).jsonObject
                    if (!inScope()) return@withLock
                    acceptReceipt(initial.binding, attempt, receipt)
                    NotificationWriteFence.release(
                        attempt.item.subjectId,
                        attempt.id
                    )
                } catch (error: Exception) {
                    if (!inScope()) return@withLock
                    val code = (error as? NotificationRpcFailure)?.code
                        ?: (error as? PostgrestRestException)?.code
                    // An undecided outcome keeps the command for a later retry.
                    if (code != "P0001" && !taskWriteIsDefinitive(false, code)) {
                        updateForBinding(initial.binding) {
                            it.copy(
                                message = "Результат неизвестен. Повторим ту же команду при восстановлении связи."
                            )
                        }
                        throw error
                    }
                    updateForBinding(initial.binding) {
                        NotificationReducer.conflict(it, attempt.id)
                    }
                    NotificationWriteFence.release(
                        attempt.item.subjectId,
                        attempt.id
                    )
                    // After one conflict the loop stops, and the remaining attempts wait for the
                    // next batch.
                    break
                }
            }

            // The feed is fetched again so it reflects the commands just sent.
            val refreshed = json.decodeFromString<List<NotificationItem>>(
                rpc("list_my_notifications")
            )
            if (!inScope()) return@withLock
            val feedReceipt = acceptFeed(initial.binding, refreshed)
                ?: return@withLock
            rightsTask = {
                try {
                    val rights = json.parseToJsonElement(
                        rpc("list_task_workspace_v2")
                    ).jsonObject
                    if (inScope()) {
                        acceptTextRights(feedReceipt, rights)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (ignored: Exception) {
                }
            }
            // Receipt keys have the form "<generation>:<occurrence>".
            for (key in plan.receipts) {
                if (!inScope()) return@withLock
                // For example, "g1:3" gives generation_id "g1" and occurrence_no 3.
                val parts = key.split(':')
                trace(
                    NotificationTraceStage.RECEIPT_START,
                    "${initial.binding}:$key",
                    run
                )
                rpc(
                    "notification_received",
                    buildJsonObject {
                        put("installation_id", initial.installation)
                        put("binding_id", initial.binding)
                        put("generation_id", parts[0])
                        put("occurrence_no", parts[1].toLong())
                    }
                )
                // Each receipt is acknowledged only after the server call succeeds. If a call
                // fails partway, the unsent keys stay pending.
                update { plan.acknowledge(it, key) }
                trace(
                    NotificationTraceStage.RECEIPT_OK,
                    "${initial.binding}:$key",
                    run
                )
            }
        }
        // In async mode the task is queued on an unlimited channel, so trySend does not fail for
        // lack of capacity. Otherwise it runs inline before returning.
        val rights = rightsTask ?: return
        if (asyncRights) {
            rightsSignals.trySend(rights)
        } else {
            rights()
        }
    }
}
