/*
 * Keeps a persisted snapshot of the bound owner's reminders and pending commands, and drives the
 * Android side of it: tray notifications, the wake-up alarm, the sync job and push registration.
 * State changes go through update, which commits the whole snapshot to shared preferences before
 * publishing it on the state flow; the only exception is the in-memory fallback in showWriteError.
 * Many entry points take the instance monitor, while a coroutine mutex serialises network work.
 * User actions such as moves, tray taps and panel buttons are stored as attempts guarded by a
 * write fence, and requestSync both schedules an OS job and signals an in-process loop.
 * synchronizeBatch then pulls the feed, registers the device, sends attempts one at a time,
 * acknowledges delivery receipts and finally loads text rights.
 */
package ru.elmevio.task.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.exception.PostgrestRestException
import io.github.jan.supabase.postgrest.postgrest
import java.time.Instant
import java.time.LocalTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import ru.elmevio.task.BuildConfig
import ru.elmevio.task.MainActivity
import ru.elmevio.task.R
import ru.elmevio.task.auth.SupabaseClientProvider
import ru.elmevio.task.team.taskCommandParameters
import ru.elmevio.task.team.taskWriteIsDefinitive

/**
 * Process-wide singleton obtained through get. The private constructor keeps every caller on the
 * shared instance, so they all see one snapshot, one monitor and one sync lock.
 */
class NotificationRuntime private constructor(
    private val context: Context,
) {
    companion object {
        /**
         * Job id used when scheduling the sync job, when cancelling it, and when checking at
         * start-up whether one is already pending.
         */
        const val JOB = 2702

        /**
         * Volatile so that the unlocked first read in get sees a fully published instance.
         */
        @Volatile private var ready: NotificationRuntime? = null

        /**
         * Double-checked creation: the fast path skips the lock once ready is set, and the second
         * check inside the lock stops two threads from building two runtimes. Only the application
         * context is kept, so the singleton never retains an activity.
         */
        fun get(context: Context): NotificationRuntime = ready ?: synchronized(this) {
            ready ?: NotificationRuntime(context.applicationContext).also { ready = it }
        }
        /**
         * Result that synchronizeBatchRpc serialises and returns. ok is always true there because
         * failures leave by exception, and operations gathers the stored results from all
         * portions.
         */
        @Serializable
        internal data class BatchRemoteResult(
            val ok: Boolean,
            val operations: List<NotificationBatchApply>
        )

        /**
         * Writes one trace event per change key under the given binding. An empty list still
         * yields one event, because the placeholder "" is turned back into a null key.
         */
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

        /**
         * True only while the runtime is still on the snapshot's binding and the signed-in user is
         * still the snapshot's owner. A signed-out client yields a null id and therefore false.
         */
        internal fun synchronizeBatchInScope(
            runtime: NotificationRuntime,
            snapshot: NotificationSnapshot,
            client: SupabaseClient
        ): Boolean = runtime.state.value.binding == snapshot.binding && client.auth.currentUserOrNull()?.id == snapshot.owner

        /**
         * Sends the non-empty apply ids to the given RPC in portions of BATCH_RPC and threads the
         * cursor through them: each response's sync_token becomes the next call's p_cursor.
         * Entries of extra are copied in first, so any extra keys named p_apply or p_cursor are
         * overwritten.
         */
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
            // Empty ids are dropped before portioning, so they never reach the server.
            val batch = apply.filter { it.isNotEmpty() }
            val operations = mutableListOf<NotificationBatchApply>()
            // The range includes batch.size, so an empty batch still makes exactly one call, with
            // an empty p_apply, and the cursor still advances.
            for (first in 0..batch.size step NotificationContract.BATCH_RPC) {
                val portion = batch.drop(first).take(NotificationContract.BATCH_RPC)
                // Before every portion after the first, the session is checked again. A change of
                // binding or user aborts with an exception instead of applying later portions
                // under a different session.
                if (first > 0 && !synchronizeBatchInScope(runtime, snapshot, client)) error("session changed")
                val call = client.postgrest.rpc(function, buildJsonObject { extra.forEach { (k, v) -> put(k, v) }; putJsonArray("p_apply") { portion.forEach { add(it) } }; put("p_cursor", cursor) })
                var done = false
                // Two attempts are made. A failure on the first is discarded and the block runs
                // again, while a failure on the second is rethrown; done stops the second pass
                // after a successful first one.
                repeat(2) { attempt ->
                    if (!done) kotlin.runCatching {
                        val response = call.decodeAs<JsonObject>()
                        // A semantic_conflict flag set to true is treated as a failure, so it also
                        // uses up one of the two attempts.
                        if (response["semantic_conflict"]?.jsonPrimitive?.boolean == true) error("semantic conflict")
                        operations += response["operations"]?.jsonArray?.mapNotNull { element ->
                            val item = element.jsonObject
                            // Entries without a non-blank client_op_id are skipped. stored_result
                            // is kept as raw JSON and may be null.
                            NotificationBatchApply(item["client_op_id"]?.jsonPrimitive?.content.orEmpty(), item["stored_result"]).takeIf { it.clientOpId.isNotBlank() }
                        }.orEmpty()
                        // A missing or blank sync_token fails the attempt, so the cursor only ever
                        // moves to a non-blank value.
                        val next = response["sync_token"]?.jsonPrimitive?.content?.takeIf(String::isNotBlank) ?: error("token missing")
                        cursor = next
                        done = true
                    }.getOrElse { if (attempt == 1) throw it }
                }
            }
            Json.encodeToString(BatchRemoteResult(true, operations))
        }

        /**
         * Traces the rejected move under its subject key with the requested target time, then
         * wraps the reason. Every early exit of move goes through here, so each rejection is
         * recorded.
         */
        private fun moveRejected(runtime: NotificationRuntime, subject: String, target: Long, reason: NotificationMoveRejection): NotificationMoveResult {
            runtime.trace(NotificationTraceStage.MOVE_REJECTED, subject, targetUtcMs = target)
            return NotificationMoveResult.Rejected(reason)
        }

        // Records the rejection message under its key and refreshes the tray.
        private fun directFromTrayReject(runtime: NotificationRuntime, key: String, message: String) {
            // The map holds one message per generation key, so a newer rejection replaces the
            // older one.
            runtime.update { it.copy(actionErrors = it.actionErrors + (key to message)) }
            runtime.reconcileTray()
        }
    }

    /**
     * Counts accepted feeds. It changes only inside the synchronized acceptFeed, which stamps the
     * value into each NotificationFeedReceipt.
     */
    private var feedRevision = 0L

    /**
     * Set by callers outside this class. tick reads it to decide whether the overlay service may
     * be offered.
     */
    @Volatile
    var foreground = false

    /**
     * Setting it also registers or removes the window id "activity", so panelVisible covers the
     * panel activity alongside any other panel windows.
     */
    @Volatile
    var panelActivity = false
        set(value) {
            field = value
            panelWindow("activity", value)
        }

    /**
     * Unknown keys are ignored, so server responses and stored snapshots that carry extra fields
     * still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * These private preferences hold the serialised snapshot under "state", plus the morning time,
     * the chosen transport and the provider address.
     */
    private val prefs = context.getSharedPreferences("notification_schedule_v1", Context.MODE_PRIVATE)

    // Restored items start out unshown; a missing or unreadable saved state falls back to an empty snapshot.
    private val mutable = MutableStateFlow(
        runCatching {
            // An absent "state" entry decodes "{}", and any decode error falls back through
            // getOrDefault, so either way a first start begins from the snapshot's defaults.
            json.decodeFromString(NotificationSnapshot.serializer(), prefs.getString("state", null) ?: "{}")
        }.getOrDefault(NotificationSnapshot()).let { restored ->
            restored.copy(
                items = restored.items.map { it.copy(shown = false) },
            )
        },
    )
    /**
     * Read-only view of the snapshot. It changes only through update or through the in-memory
     * fallback in showWriteError.
     */
    val state: StateFlow<NotificationSnapshot> = mutable.asStateFlow()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so the two signal loops and
     * the revoke launches run independently on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serialises network work: the whole sync batch and every installation revoke run under this
     * mutex, so a revoke never interleaves with a batch.
     */
    private val syncLock = Mutex()
    /**
     * requestSync marks work as requested here, performScheduledSync runs synchronize through it,
     * and finishScheduledJob asks it whether more work is pending.
     */
    private val syncControl = NotificationSyncControl({ System.currentTimeMillis() })
    /**
     * Conflated: signals sent while a sync is running collapse into at most one further run.
     */
    private val syncSignals = Channel<Unit>(Channel.CONFLATED)
    /**
     * Also conflated: an unconsumed rights task is replaced by a newer one, so only the latest
     * waiting task runs.
     */
    private val rightsSignals = Channel<suspend () -> Unit>(Channel.CONFLATED)
    /**
     * synchronizeBatch registers the device only when begin returns a request, and confirms that
     * request only while the session is still in scope. refreshRegistration invalidates the lease
     * to force another registration.
     */
    private val registrationLease = NotificationRegistrationLease { System.currentTimeMillis() }
    /**
     * Seeded with whether the OS already holds a pending job under JOB, so a restarted process
     * does not treat an existing job as absent.
     */
    private val jobReservation = NotificationJobReservation(
        context.getSystemService(JobScheduler::class.java).getPendingJob(JOB) != null,
    )
    /**
     * Alarm events are traced with the reason as the key and the generation value in the
     * targetUtcMs slot.
     */
    private val alarmTrace = NotificationAlarmTrace(emit = { stage, reason, generation ->
        trace(stage = stage, key = reason, targetUtcMs = generation)
    })
    /**
     * Ids of the panel windows currently visible; changed only through the synchronized
     * panelWindow.
     */
    private val panelWindows = mutableSetOf<String>()
    private val mutablePanelVisible = MutableStateFlow(false)
    val panelVisible: StateFlow<Boolean> = mutablePanelVisible.asStateFlow()

    /**
     * Morning reminder time as a LocalTime string. Within this class it is written by acceptTimes
     * and removed on rebinding.
     */
    val morning: String? get() = prefs.getString("morning", null)

    init {
        // Writes that were in flight when the process died stay fenced until they are resolved.
        state.value.attempts
            .filter { setOf("unsent", "unknown").contains(it.phase) }
            .forEach { NotificationWriteFence.acquire(it.item.subjectId, it.id) }

        // Sync loop: each conflated signal runs one scheduled sync. TimeoutCancellationException
        // has to be caught before CancellationException because it is a subclass; otherwise a
        // timeout would end the loop.
        scope.launch {
            for (signal in syncSignals) {
                try {
                    performScheduledSync()
                } catch (exception: TimeoutCancellationException) {
                    // A timed-out sync is dropped; the next signal retries.
                } catch (exception: CancellationException) {
                    // A real cancellation of the scope is rethrown, and that ends the loop.
                    throw exception
                } catch (exception: Exception) {
                    // A failed sync must not stop the signal loop.
                }
            }
        }

        // Runs deferred rights tasks one at a time, outside the sync lock, in the order the
        // channel delivers them.
        scope.launch {
            for (action in rightsSignals) {
                try {
                    action()
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    // A failed action must not stop the signal loop.
                }
            }
        }
    }

    @Synchronized
    fun panelWindow(id: String, visible: Boolean) {
        if (visible) {
            panelWindows.add(id)
        } else {
            panelWindows.remove(id)
        }
        mutablePanelVisible.value = panelWindows.isNotEmpty()
    }

    @Synchronized
    fun update(change: (NotificationSnapshot) -> NotificationSnapshot): NotificationSnapshot {
        val snapshot = change(mutable.value)
        if (snapshot == mutable.value) return mutable.value
        check(
            prefs.edit()
                .putString("state", json.encodeToString(NotificationSnapshot.serializer(), snapshot))
                .commit(),
        ) {
            "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u0435"
        }
        mutable.value = snapshot
        return snapshot
    }

    /**
     * Lets NotificationReducer.forBinding decide, from the binding captured by the caller, whether
     * change is applied to the current snapshot.
     */
    private fun updateForBinding(
        binding: String,
        change: (NotificationSnapshot) -> NotificationSnapshot,
    ): NotificationSnapshot = update {
        NotificationReducer.forBinding(it, binding, change)
    }

    // Shows the error even when it cannot be persisted.
    @Synchronized
    private fun showWriteError(message: String) {
        // If update throws, for instance because commit failed, the error is set in memory only.
        // Disk and flow then differ until the next successful update.
        runCatching {
            update { it.copy(error = message) }
        }.onFailure {
            mutable.value = mutable.value.copy(error = message)
        }
    }

    @Synchronized
    private fun acceptTimes(binding: String, morning: Int, evening: Int) {
        // Times for another binding, or any minute count outside 0..1439, are ignored. For
        // example, morning 545 becomes hour 545 / 60 = 9 and minute 545 % 60 = 5, stored as
        // "09:05".
        if (state.value.binding == binding && morning in 0 until 1440 && evening in 0 until 1440) {
            // The morning string is committed even when the snapshot's minutes are unchanged, and
            // the result of this commit is not checked.
            prefs.edit().putString("morning", LocalTime.of(morning / 60, morning % 60).toString()).commit()
            update { previous ->
                if (previous.morningMinutes == morning && previous.eveningMinutes == evening) {
                    previous
                } else {
                    // Pending repeats of still scheduled items move to the new reminder times.
                    previous.copy(
                        repeatAt = previous.repeatAt.mapValues { (generation, at) ->
                            val item = NotificationReducer.scheduled(previous)
                                .firstOrNull { it.generation == generation }
                            if (item == null) {
                                at
                            } else {
                                // Without a recorded delivery time, the base is one hour before
                                // the current repeat time (at minus 3,600,000 ms). Items that are
                                // no longer scheduled keep their old repeat time.
                                NotificationReducer.nextRepeat(
                                    previous.deliveredAt[generation] ?: (at - 3600000L),
                                    item.timezone,
                                    morning,
                                    evening,
                                )
                            }
                        },
                        morningMinutes = morning,
                        eveningMinutes = evening,
                    )
                }
            }
        }
    }

    @Synchronized
    internal fun acceptFeed(binding: String, fresh: List<NotificationItem>): NotificationFeedReceipt? {
        if (state.value.binding != binding) return null
        val next = update { NotificationReducer.sync(it, fresh.map { item -> item.copy(canEditText = false) }) }
        feedRevision += 1
        return NotificationFeedReceipt(next, feedRevision).also { tick() }
    }

    // Enriches the current snapshot with the text rights of this feed's workspace and refreshes the tray.
    @Synchronized
    private fun acceptTextRights(receipt: NotificationFeedReceipt, workspace: JsonObject) {
        // The receipt carries the revision it was issued with, and the current feedRevision is
        // passed alongside it to enrich.
        update { NotificationTextRights.enrich(it, feedRevision, receipt, workspace) }
        reconcileTray()
    }

    // Applies the versions of a successful attempt; missing versions count as 0.
    @Synchronized
    private fun acceptReceipt(binding: String, attempt: NotificationAttempt, json: JsonObject) {
        // A receipt for a binding that was replaced during the RPC is dropped.
        if (state.value.binding != binding) return
        update {
            NotificationReducer.success(
                it, attempt.id,
                json["version"]?.jsonPrimitive?.longOrNull ?: 0,
                json["planVersion"]?.jsonPrimitive?.longOrNull ?: 0,
                json["reminderVersion"]?.jsonPrimitive?.longOrNull ?: 0
            )
        }
        // The new versions can change both what the tray shows and when the next alarm is due, so
        // both are refreshed.
        reconcileTray()
        schedule()
    }

    // Switches the owner and revokes the previous owner's installation when its session is still current.
    fun bind(owner: String) = bindInternal(owner, revokeOld = true)

    /**
     * Rebinding to the same owner does nothing. An empty owner means nobody is bound: all local
     * state is cleared and no sync is requested.
     */
    @Synchronized
    private fun bindInternal(owner: String, revokeOld: Boolean) {
        if (state.value.owner == owner) return
        val old = state.value
        val client = if (SupabaseClientProvider.isConfigured()) SupabaseClientProvider.client else null
        // The old access token is read before the snapshot changes, and only while the client's
        // current user is still the old owner, so another user's token is never sent for the old
        // installation.
        val oldToken = client
            ?.takeIf { it.auth.currentUserOrNull()?.id == old.owner }
            ?.auth?.currentSessionOrNull()?.accessToken
        // Once the new binding is stored, everything tied to the old one is cleared: the morning
        // time, all posted notifications, the pending alarm, the OS job and its reservation, and
        // every write fence.
        update { NotificationReducer.bind(it, owner) }
        prefs.edit().remove("morning").commit()
        context.getSystemService(NotificationManager::class.java).cancelAll()
        context.getSystemService(AlarmManager::class.java).cancel(alarmIntent())
        alarmTrace.cancelled()
        context.getSystemService(JobScheduler::class.java).cancel(JOB)
        jobReservation.cancel()
        NotificationWriteFence.clear()
        if (revokeOld && old.owner.isNotEmpty() && oldToken != null) {
            // The revoke runs later under syncLock, so it waits for any batch in progress;
            // runCatching discards its failures.
            scope.launch {
                runCatching {
                    syncLock.withLock {
                        revokePinned(old, oldToken)
                    }
                }
            }
        }
        if (owner.isNotEmpty()) requestSync()
    }

    // Unbinds locally, then revokes the old owner's installation under the sync lock, best effort and bounded
    // by a timeout.
    suspend fun beforeSignOut() {
        // The token is captured before unbinding, for the same reason as in bindInternal.
        // revokeOld is false, so the revoke happens here and is awaited instead of being launched.
        val old = state.value
        val client = if (SupabaseClientProvider.isConfigured()) SupabaseClientProvider.client else null
        val token = client
            ?.takeIf { it.auth.currentUserOrNull()?.id == old.owner }
            ?.auth?.currentSessionOrNull()?.accessToken
        bindInternal("", revokeOld = false)
        if (old.owner.isBlank() || token == null) return
        // Waits at most 20 seconds for the lock and the call together. A timeout or error is
        // swallowed, so sign-out continues.
        runCatching { withTimeout(20_000) { syncLock.withLock { revokePinned(old, token) } } }
    }

    /**
     * Uses the old snapshot's installation and the caller's token, never the current state, so it
     * still targets the previous owner after rebinding.
     */
    private suspend fun revokePinned(old: NotificationSnapshot, token: String) {
        withContext(Dispatchers.IO) {
            NotificationEndpoint.revoke(token, BuildConfig.FUNCTIONS_BASE, old.installation)
        }
    }

    /**
     * Only a network that the system has marked as validated counts. Without an active network the
     * capabilities are null, which gives false.
     */
    fun connected(): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val active = manager.getNetworkCapabilities(manager.activeNetwork)
        return active?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    }

    @Synchronized
    fun requestSync() {
        if (state.value.owner.isEmpty()) return
        syncControl.request()
        traceIncoming(NotificationTraceStage.WORK_REQUESTED)
        val scheduler = context.getSystemService(JobScheduler::class.java)
        jobReservation.request {
            // Any network type is enough to start the job, and a failed job backs off
            // exponentially from 30 seconds.
            val result = scheduler.schedule(
                JobInfo.Builder(JOB, ComponentName(context, NotificationSyncJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build()
            )
            traceIncoming(
                if (result == JobScheduler.RESULT_SUCCESS) NotificationTraceStage.JOB_SCHEDULED
                else NotificationTraceStage.JOB_REJECTED
            )
            result == JobScheduler.RESULT_SUCCESS
        }
        if (connected()) syncSignals.trySend(Unit)
    }

    /**
     * Runs synchronize through syncControl on the IO dispatcher.
     */
    internal suspend fun performScheduledSync() {
        withContext(Dispatchers.IO) {
            syncControl.run { synchronize() }
        }
    }

    @Synchronized
    internal fun beginScheduledJob(): Boolean {
        if (state.value.owner.isBlank()) {
            jobReservation.cancel()
            return false
        }
        jobReservation.started()
        return true
    }

    @Synchronized
    internal fun finishScheduledJob(ok: Boolean, notifyOs: (Boolean) -> Unit) {
        jobReservation.finish(
            retry = state.value.owner.isNotBlank() && (!ok || syncControl.pending()),
            notifyOs = notifyOs
        )
    }

    suspend fun synchronize(asyncRights: Boolean = false) {
        // Every event of this run is tagged with a fresh UUID and with one key per incoming entry,
        // shaped "binding:generation:occurrence". The outcome is always traced and the exception
        // rethrown, so callers still see failures.
        val run = UUID.randomUUID().toString()
        val current = state.value
        val keys = current.incoming.map { "${current.binding}:$it" }
        // Without incoming keys a single keyless event is still recorded.
        fun trace(stage: NotificationTraceStage, result: NotificationTraceResult = NotificationTraceResult.NONE) {
            // this.trace resolves to the member function, because the local trace is not a member
            // of the class.
            val targets = keys.ifEmpty { listOf(null) }
            targets.forEach { key ->
                this.trace(stage, key, run, result)
            }
        }
        trace(NotificationTraceStage.SYNC_START)
        try {
            synchronizeBatch(run, keys, asyncRights)
            trace(NotificationTraceStage.SYNC_OK)
        } catch (error: TimeoutCancellationException) {
            trace(NotificationTraceStage.SYNC_FAILED, NotificationTraceResult.TIMEOUT)
            throw error
        } catch (error: CancellationException) {
            trace(NotificationTraceStage.SYNC_CANCELLED, NotificationTraceResult.CANCELLED)
            throw error
        } catch (error: Exception) {
            // Any other failure is classified by traceResult before it is rethrown.
            trace(NotificationTraceStage.SYNC_FAILED, traceResult(error))
            throw error
        }
    }

    internal fun traceIncoming(
        stage: NotificationTraceStage,
        run: String? = null
    ) {
        val current = state.value
        // One event is emitted per incoming key, or a single keyless event when there are none.
        val incoming = current.incoming.ifEmpty { setOf("") }
        incoming.forEach { id ->
            trace(
                stage = stage,
                key = id.takeIf { it.isNotEmpty() }?.let { "${current.binding}:$it" },
                run = run
            )
        }
    }

    private fun trace(
        stage: NotificationTraceStage,
        key: String? = null,
        run: String? = null,
        result: NotificationTraceResult = NotificationTraceResult.NONE,
        targetUtcMs: Long? = null
    ) {
        // Diagnostics are best effort: any exception from recording is swallowed, so tracing never
        // changes the caller's control flow.
        runCatching {
            NotificationDiagnostics.get(context).event(
                stage = stage,
                key = key,
                run = run,
                result = result,
                targetUtcMs = targetUtcMs
            )
        }
    }

    /**
     * Performs one full exchange with the server under syncLock. After each network call it checks
     * that owner, binding and session are unchanged, and stops quietly when they are not. The
     * order is feed, device registration, planning times, pending commands, feed again, then
     * delivery receipts; text rights are fetched after the lock is released.
     */
    private suspend fun synchronizeBatch(
        run: String,
        keys: List<String>,
        asyncRights: Boolean
    ) {
        fun event(stage: NotificationTraceStage, detail: String? = null) {
            // Without a detail, the key is the comma-joined list of incoming keys.
            trace(stage, detail ?: keys.joinToString(","), run)
        }

        // Filled inside the lock, executed after it has been released.
        var rightsTask: (suspend () -> Unit)? = null
        syncLock.withLock {
            val initial = state.value
            // The receipts to acknowledge come from the snapshot at lock time, so keys that arrive
            // during the batch wait for the next run.
            val plan = NotificationIncomingBatch(initial)
            if (initial.owner.isBlank()) return@withLock
            // Being offline counts as a failure with NETWORK so the job can retry, whereas having
            // no owner returns silently.
            if (!connected()) {
                throw NotificationSyncUnavailable(
                    NotificationTraceResult.NETWORK
                )
            }
            val client = SupabaseClientProvider.client

            // Checked after each RPC. A missing session, or a change of owner or binding, ends the
            // batch without an error.
            fun inScope(): Boolean {
                val current = state.value
                return current.owner == initial.owner &&
                    current.binding == initial.binding &&
                    client.auth.currentSessionOrNull() != null
            }

            event(NotificationTraceStage.AUTH_WAIT)
            // Waits at most 20 seconds for the auth client to load its session; a timeout surfaces
            // in synchronize as TIMEOUT.
            withTimeout(20_000) {
                client.auth.awaitInitialization()
            }
            // Only the presence of a session is checked here. The token itself is not passed to
            // the RPC calls below.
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

            // First feed pull. acceptFeed runs before registration, so the local snapshot is
            // current even if later steps fail.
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
            // The registration body carries the installation id, binding, proof and transport,
            // plus the provider address only when the policy returned one.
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
                // The lease is confirmed only if the session survived the call, so a registration
                // made for a session that has since been replaced is attempted again later.
                if (inScope()) {
                    registrationLease.confirm(request)
                }
            }
            if (!inScope()) return@withLock

            // Planning times are optional: a failed fetch does not stop the batch.
            try {
                // Missing or malformed minute fields throw from getValue or int and are ignored
                // just like a failed fetch; cancellation still propagates.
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
                // claimAttempt returns null when no attempt is left or when the next attempt's
                // fence is held elsewhere; either case ends the loop.
                val attempt = claimAttempt(initial.binding) ?: break
                try {
                    // The action selects the RPC: moves and text edits have their own functions,
                    // and every other action goes to the generic one.
                    val function = when (attempt.action) {
                        "move" -> "move_my_notification"
                        "edit_text" -> "task_command"
                        else -> "act_on_notification"
                    }
                    val body = buildJsonObject {
                        // command_id is the attempt id, so when an attempt is sent again after an
                        // unknown outcome, the server receives the same id.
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
                                // The move target is required. A null targetAtMs throws
                                // IllegalArgumentException, which reaches the catch below just
                                // like a server error.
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
                    // On success, the receipt's versions are applied and then the attempt's fence
                    // is released, so the next command on that subject may proceed.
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
                    // The error code is read from either failure type; any other exception gives
                    // null.
                    val code = (error as? NotificationRpcFailure)?.code
                        ?: (error as? PostgrestRestException)?.code
                    // An undecided outcome keeps the command for a later retry.
                    if (code != "P0001" && !taskWriteIsDefinitive(false, code)) {
                        updateForBinding(initial.binding) {
                            it.copy(
                                statusText = "Результат неизвестен. Повторим ту же команду при восстановлении связи."
                            )
                        }
                        // Rethrowing skips the rest of the batch, including receipts, and fails
                        // this sync so the job can retry.
                        throw error
                    }
                    // P0001 (the PostgreSQL SQLSTATE for a raised exception), or any code that
                    // taskWriteIsDefinitive accepts, marks the attempt as a conflict and releases
                    // its fence. The loop then stops, leaving later commands for the next sync,
                    // while the batch continues with the feed refresh.
                    updateForBinding(initial.binding) {
                        NotificationReducer.conflict(it, attempt.id)
                    }
                    NotificationWriteFence.release(
                        attempt.item.subjectId,
                        attempt.id
                    )
                    break
                }
            }

            // A second pull picks up the effects of the commands just sent.
            val refreshed = json.decodeFromString<List<NotificationItem>>(
                rpc("list_my_notifications")
            )
            if (!inScope()) return@withLock
            val feedReceipt = acceptFeed(initial.binding, refreshed)
                ?: return@withLock
            // The task captures feedReceipt so the rights are tied to this feed. Its own inScope
            // check covers a rebinding that happens before it runs.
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
                // parts[1].toLong() throws on a malformed key, and that fails the batch.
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
                // Each key is acknowledged locally only after its RPC has returned, so a failure
                // leaves that key and the ones after it for the next batch.
                update { plan.acknowledge(it, key) }
                trace(
                    NotificationTraceStage.RECEIPT_OK,
                    "${initial.binding}:$key",
                    run
                )
            }
        }
        // In async mode the task is queued on the conflated rights channel, so trySend does not fail for
        // lack of capacity. Otherwise it runs inline before returning.
        val rights = rightsTask ?: return
        if (asyncRights) {
            rightsSignals.trySend(rights)
        } else {
            rights()
        }
    }

    /**
     * Uses the same monitor as the synchronized methods, so picking an attempt, fencing it and
     * marking it as sending cannot interleave with move or business. Attempts are taken in list
     * order, whether unsent or unknown.
     */
    private fun claimAttempt(binding: String): NotificationAttempt? = synchronized(this) {
        val next = state.value.takeIf { it.binding == binding }?.attempts?.firstOrNull { it.phase in setOf("unsent", "unknown") } ?: return null
        if (!NotificationWriteFence.acquire(next.item.subjectId, next.id)) return null; update { NotificationReducer.sending(it, next.id) }; return next
    }

    /**
     * Saves a move to target as a new attempt after a series of checks, and traces each rejection
     * with its reason. The monitor is reentrant, so tick, dismiss and closePresented can call this
     * while already holding it.
     */
    fun move(item: NotificationItem, target: Long, binding: String = state.value.binding, keepTray: Boolean = false): NotificationMoveResult = synchronized(this) {
        val subject = binding + ":" + item.key(item.occurrence(target))
        trace(NotificationTraceStage.MOVE_REQUESTED, subject, targetUtcMs = target)
        val current = state.value
        if (current.binding != binding || current.owner.isBlank()) return moveRejected(this, subject, target, NotificationMoveRejection.SESSION_CHANGED)
        // The item must match exactly one effective entry by generation and subject; zero matches
        // and several matches both count as unavailable.
        val verified = NotificationReducer.effective(current).singleOrNull { it.generation == item.generation && it.subjectId == item.subjectId } ?: return moveRejected(this, subject, target, NotificationMoveRejection.UNAVAILABLE)
        // All three versions must equal the ones the caller saw, so a move never applies to an
        // item that changed in the meantime.
        if (verified.taskVersion != item.taskVersion || verified.planVersion != item.planVersion || verified.reminderVersion != item.reminderVersion) return moveRejected(this, subject, target, NotificationMoveRejection.VERSION_CHANGED)
        // Only personal items and requests may be planned, and both the stored copy and the
        // caller's copy must allow planning.
        if ((verified.kind != "personal" && !NotificationReducer.isRequest(verified)) || !verified.canPlan || !item.canPlan) return moveRejected(this, subject, target, NotificationMoveRejection.NOT_ALLOWED)
        if (!NotificationReducer.canMove(current, verified)) return moveRejected(this, subject, target, NotificationMoveRejection.PREVIOUS_COMMAND)
        val replacement = UUID.randomUUID().toString()
        // Attempts on the same subject that are not settled as conflicts.
        val related = current.attempts.filter { it.item.subjectId == verified.subjectId && it.phase != "conflict" }
        // The fence is held by a pending attempt if there is one, otherwise by the new command.
        val continuation = related.firstOrNull { it.phase == "unknown" }?.id ?: related.firstOrNull { it.phase == "unsent" }?.id ?: replacement
        // Example: if an unknown attempt U exists, the fence is acquired for U's id; with only
        // unsent attempts, for the first of them; with neither, for replacement. A fence held by
        // any other command gives WRITE_BUSY.
        if (!NotificationWriteFence.acquire(verified.subjectId, continuation)) return moveRejected(this, subject, target, NotificationMoveRejection.WRITE_BUSY)
        try {
            update { NotificationReducer.move(it, item, target, replacement, keepTray = keepTray, createdAt = System.currentTimeMillis()) }
        } catch (_: Exception) {
            // If storing fails, a fence newly taken for replacement is released, while a fence
            // owned by an existing attempt stays in place.
            if (continuation == replacement) NotificationWriteFence.release(verified.subjectId, replacement); return moveRejected(this, subject, target, NotificationMoveRejection.STORAGE_FAILED)
        }
        trace(NotificationTraceStage.MOVE_COMMITTED, subject, replacement, targetUtcMs = target)
        // After the commit, unsent attempts on the subject release the fence. Unless an unknown
        // attempt still holds it, replacement takes it, so the command to be sent next owns the
        // fence.
        related.filter { it.phase == "unsent" }.forEach { NotificationWriteFence.release(verified.subjectId, it.id) }
        if (related.none { it.phase == "unknown" }) NotificationWriteFence.acquire(verified.subjectId, replacement)
        // Follow-up work is best effort, so that a failure here cannot turn an already saved move
        // into an error for the caller.
        runCatching { reconcileTray() }
        runCatching { schedule() }
        runCatching { requestSync() }
        return NotificationMoveResult.Saved(replacement)
    }

    /**
     * Queues a non-move command for the next sync after checking it against the stored item;
     * problems are reported through the snapshot's error field, not a return value. Unlike move,
     * it matches on items rather than the effective list, and it compares only the task version.
     */
    fun business(item: NotificationItem, action: String, payload: JsonObject = buildJsonObject {}, binding: String = state.value.binding) {
        synchronized(this) {
            val snapshot = state.value
            if (snapshot.binding != binding || snapshot.owner.isBlank()) return
            val current = snapshot.items.singleOrNull { it.generation == item.generation && it.subjectId == item.subjectId } ?: return
            if (current.taskVersion != item.taskVersion) { update { it.copy(error = "Задача изменилась. Проверьте актуальный текст и версию; ваш черновик сохранён.") }; return }
            if (action == "submit" && !current.canComplete) { update { it.copy(error = "Нет прав завершить задачу") }; return }
            if (action == "edit_text" && !current.canEditText) return
            if (action in setOf("accept", "return") && current.kind != "acceptance") return
            // These commands need a validated network at the moment of the tap.
            if (!connected()) { update { it.copy(error = "Для этого действия нужен интернет") }; return }
            // Any unsettled attempt on the same subject blocks a new one, and a sync is requested
            // so that the earlier attempt can be resolved.
            if (snapshot.attempts.any { it.item.subjectId == item.subjectId && it.phase != "conflict" }) {
                update { it.copy(error = "Сначала проверьте результат предыдущей команды") }; requestSync(); return
            }
            val opId = UUID.randomUUID().toString()
            if (!NotificationWriteFence.acquire(item.subjectId, opId)) { update { it.copy(error = "Сначала завершите команду в карточке") }; return }
            try {
                // The new attempt starts in phase unknown, one of the two phases claimAttempt
                // picks up, and any previous error is cleared.
                update { current ->
                    current.copy(attempts = current.attempts + NotificationAttempt(opId, current.owner, item.copy(), action = action, payload = payload.toString(), phase = "unknown"), error = null)
                }
            } catch (_: Exception) {
                NotificationWriteFence.release(item.subjectId, opId)
                showWriteError(NotificationMoveRejection.STORAGE_FAILED.message)
                return
            }
            requestSync()
        }
    }

    /**
     * Forces a new device registration on the next batch.
     */
    fun refreshRegistration() { registrationLease.invalidate(); requestSync() }

    // The reminder panel's actions: a snooze preset moves the reminder; the others become commands for the next sync.
    fun snooze(item: NotificationItem, preset: String, binding: String): NotificationMoveResult =
        move(item, NotificationReducer.target(preset, System.currentTimeMillis(), item.timezone, morning ?: "09:00"), binding)
    /**
     * The edit targets the version the draft was opened on when that is known, and keeps the
     * item's text when the draft has none.
     */
    fun editText(item: NotificationItem, draft: ReminderDraft, binding: String) =
        business(item.copy(taskVersion = draft.editingVersion ?: item.taskVersion), "edit_text", buildJsonObject { put("text", draft.text ?: item.text) }, binding)
    /**
     * days and minutes are parsed with toLong, so a non-numeric string throws
     * NumberFormatException before any check runs.
     */
    fun submit(item: NotificationItem, days: String, minutes: String, binding: String) =
        business(item, "submit", buildJsonObject { put("days", days.toLong()); put("minutes", minutes.toLong()) }, binding)
    /**
     * Authorization items become an authorize command whose approved flag is true only for mode
     * "approve"; for other kinds, the mode itself is the action name.
     */
    fun respond(item: NotificationItem, mode: String, binding: String) = if (item.kind == "authorization") {
        business(item, "authorize", buildJsonObject { put("approved", mode == "approve") }, binding)
    } else business(item, mode, binding = binding)
    fun accept(item: NotificationItem, binding: String) = business(item, "accept", binding = binding)
    fun returnExecution(item: NotificationItem, binding: String) = business(item, "return", binding = binding)
    fun approve(item: NotificationItem, binding: String) = business(item, "authorize", buildJsonObject { put("approved", true) }, binding)
    fun retry() = requestSync()
    fun retryPending() = requestSync()
    /**
     * The decision is taken under the monitor from the current snapshot and connectivity, and
     * directFromTray then carries it out.
     */
    fun approveFromTray(binding: String, generation: String, version: Long) = synchronized(this) {
        val decision = NotificationApproval.decide(state.value, binding, generation, version, online = connected())
        directFromTray(binding, generation, decision, action = "authorize", payload = """{"approved":true}""")
    }
    fun completeFromTray(binding: String, generation: String, version: Long) = synchronized(this) {
        val decision = NotificationApproval.complete(state.value, binding, generation, version, online = connected())
        directFromTray(binding, generation, decision, action = "submit", payload = "{}")
    }
    fun acceptanceFromTray(binding: String, generation: String, version: Long, action: String) = synchronized(this) {
        val decision = NotificationApproval.acceptance(state.value, binding, generation, version, online = connected(), action = action)
        directFromTray(binding, generation, decision, action = action, payload = "{}")
    }

    /**
     * Every call builds an equal PendingIntent (same request code, component and action), so the
     * cancel calls in schedule and bindInternal remove the alarm that was set earlier.
     */
    private fun alarmIntent(): PendingIntent = PendingIntent.getBroadcast(context, 2701, Intent(context, NotificationAlarmReceiver::class.java).setAction("ru.elmevio.task.REMINDER"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    @Synchronized
    fun alarmReceived() {
        alarmTrace.received()
        tick()
    }

    @Synchronized
    fun schedule() {
        val manager = context.getSystemService(AlarmManager::class.java)
        val next = NotificationReducer.nextAt(state.value, System.currentTimeMillis())
        try {
            manager.cancel(alarmIntent())
            if (next == null) {
                alarmTrace.cancelled()
                return
            }
            var exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms()
            try {
                if (exact) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarmIntent())
                else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarmIntent())
            } catch (_: SecurityException) {
                exact = false
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarmIntent())
            }
            alarmTrace.scheduled(state.value.binding, next, exact)
        } catch (error: Exception) {
            alarmTrace.failed()
            throw error
        }
    }

    @Synchronized
    fun tick() {
        // Before the user unlocks the device, credential-protected storage such as these
        // preferences is unavailable, so nothing is done.
        if (!context.getSystemService(UserManager::class.java).isUserUnlocked) return
        if (state.value.owner.isBlank()) return
        val now = System.currentTimeMillis()
        update { NotificationReducer.prepareRepeats(it, now) }
        // A repeat is due when its time has passed and any retry delay has expired. Example: at
        // now = 1,000,000 a rejected move sets repeatRetryAfter to 1,030,000, so that repeat is
        // skipped for the next 30 seconds.
        NotificationReducer.scheduled(state.value)
            .filter { state.value.repeatAt[it.generation]?.let { at -> at <= now && (state.value.repeatRetryAfter[it.generation] ?: 0L) <= now } == true && NotificationReducer.canMove(state.value, it) }
            .forEach { item -> if (move(item, state.value.repeatAt[item.generation] ?: return@forEach, state.value.binding) is NotificationMoveResult.Rejected) update { it.copy(repeatRetryAfter = it.repeatRetryAfter + (item.generation to now + 30_000)) } }
        var events = emptyList<NotificationEmission>()
        // fire returns both the new snapshot and the emissions; events carries the emissions out
        // of the update lambda.
        update {
            val result = NotificationReducer.fire(it, System.currentTimeMillis())
            events = result.second
            result.first
        }
        events.forEach {
            trace(NotificationTraceStage.GENERATION_CHECKED, "${state.value.binding}:${it.item.key(it.occurrence)}", it.item.generation, targetUtcMs = it.scheduledAtMs)
        }
        reconcileTray(events)
        schedule()
        // The overlay is offered only when some emission asks for the panel, the app is not in the
        // foreground and no panel activity is open.
        if (events.any(NotificationEmission::openPanel) && !foreground && !panelActivity) ReminderOverlayService.offer(context)
    }

    @Synchronized
    fun dismiss(generation: String, binding: String) {
        if (state.value.binding != binding) return
        val item = NotificationReducer.effective(state.value).firstOrNull { it.generation == generation } ?: return
        if (NotificationReducer.canMove(state.value, item)) {
            val moved = move(item, NotificationReducer.nextRepeat(System.currentTimeMillis(), item.timezone, state.value.morningMinutes, state.value.eveningMinutes), binding)
            if (moved is NotificationMoveResult.Rejected) {
                showWriteError(moved.reason.message)
                reconcileTray()
            }
        } else {
            update { NotificationReducer.dismiss(it, generation) }
            reconcileTray()
            schedule()
        }
    }

    /**
     * Declining an item closes the panel for just that item's generation.
     */
    fun decline(item: NotificationItem, binding: String): Boolean =
        closePresented(ReminderPanelCloseReceipt(binding, setOf(item.generation)))

    @Synchronized
    fun closePresented(receipt: ReminderPanelCloseReceipt): Boolean {
        if (receipt.binding != state.value.binding) return false
        NotificationReducer.effective(state.value)
            .filter { it.generation in receipt.generations }
            .forEach {
                if (NotificationReducer.canMove(state.value, it)) {
                    val moved = move(it, NotificationReducer.nextRepeat(System.currentTimeMillis(), it.timezone, state.value.morningMinutes, state.value.eveningMinutes), receipt.binding, true)
                    if (moved is NotificationMoveResult.Rejected) {
                        showWriteError(moved.reason.message)
                        return false
                    }
                }
            }
        update { receipt.apply(it) }
        reconcileTray()
        schedule()
        return true
    }

    /**
     * Ignores requests for a binding other than the current one; a null generation is passed to
     * the reducer unchanged.
     */
    fun closePanel(binding: String = state.value.binding, generation: String? = null) {
        update {
            if (it.binding == binding) NotificationReducer.closePanel(it, generation) else it
        }
    }

    /**
     * Opens only items still present under the current binding. With a task number, the activity
     * receives a view intent for that task; otherwise it is simply brought to the front.
     * FLAG_ACTIVITY_NEW_TASK is needed because context is the application context.
     */
    fun open(item: NotificationItem, binding: String = state.value.binding) {
        if (state.value.binding != binding || state.value.items.none { it.generation == item.generation }) return
        context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP).apply {
            item.taskNumber?.let {
                action = Intent.ACTION_VIEW
                data = Uri.parse("https://app.taskboard.example/tasks/$it")
            }
        })
    }

    /**
     * Ignore does nothing; Reject stores a message on the generation and redraws the tray; Retry
     * only requests a sync. Save appends an unknown attempt, clears the generation's earlier
     * error, redraws the tray and requests a sync. If the fence is taken, the tap is rejected
     * instead; if storing fails, a toast is shown instead.
     */
    private fun directFromTray(binding: String, generation: String, tap: ApprovalTap, action: String, payload: String) {
        when (tap) {
            ApprovalTap.Ignore -> return
            is ApprovalTap.Reject -> return directFromTrayReject(this, generation, tap.message)
            ApprovalTap.Retry -> return requestSync()
            is ApprovalTap.Save -> {
                val token = UUID.randomUUID().toString()
                if (!NotificationWriteFence.acquire(tap.item.subjectId, token)) return directFromTrayReject(this, generation, "Запись занята. Завершите действие в карточке и повторите.")
                try {
                    update {
                        it.copy(
                            attempts = it.attempts + NotificationAttempt(token, it.owner, tap.item.copy(), action = action, payload = payload, phase = "unknown"),
                            actionErrors = it.actionErrors - generation
                        )
                    }
                } catch (error: Exception) {
                    NotificationWriteFence.release(tap.item.subjectId, token)
                    // Toast needs a looper thread, so it is posted to the main looper whatever
                    // thread the tap arrived on.
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(
                            context,
                            "Не удалось сохранить команду. Откройте Taskboard и повторите после проверки памяти устройства.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    return
                }
            }
        }
        reconcileTray()
        requestSync()
    }

    /**
     * Builds the PendingIntent for a notification body or button. Each variant gets its own data
     * URI, and the data takes part in PendingIntent matching, so items whose request-code hashes
     * collide still get separate intents.
     */
    fun pending(item: NotificationItem, mode: String): PendingIntent {
        if (mode == "dismiss") return PendingIntent.getBroadcast(context, item.generation.hashCode(), Intent(context, NotificationAlarmReceiver::class.java).setData(Uri.parse("elmevio-dismiss://${state.value.binding}/${item.generation}")).setAction("dismiss").putExtra("generation", item.generation).putExtra("binding", state.value.binding), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Direct actions run from a broadcast without opening any UI: approval of authorizations,
        // completion of untracked personal items, and accept or return on acceptances. For
        // example, submit on a tracked personal item falls through to ReminderActivity.
        val direct = (item.kind == "authorization" && mode == "approve") || (item.kind == "personal" && mode == "submit" && !item.tracking) || (item.kind == "acceptance" && mode in setOf("accept", "return"))
        if (direct) {
            val actionKind = when (mode) {
                "submit" -> "complete_direct"
                "accept", "return" -> "acceptance_direct"
                else -> "authorize_direct"
            }
            // taskVersion is part of both the request code and the URI, so each version gets its
            // own intent and a tap carries the version that was on screen.
            return PendingIntent.getBroadcast(context, (item.generation + mode + item.taskVersion).hashCode(), Intent(context, NotificationAlarmReceiver::class.java).setAction(actionKind).putExtra("mode", mode).setData(Uri.parse("elmevio-direct://${state.value.binding}/${item.generation}/${item.taskVersion}/$mode")).putExtra("binding", state.value.binding).putExtra("generation", item.generation).putExtra("version", item.taskVersion), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        return PendingIntent.getActivity(context, (item.generation + mode).hashCode(), Intent(context, ReminderActivity::class.java).setData(Uri.parse("elmevio-reminder://${state.value.binding}/${item.generation}/$mode")).putExtra("binding", state.value.binding).putExtra("generation", item.generation).putExtra("mode", mode), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Gives the presentation logic a tray backed by the system NotificationManager, in which every
     * reminder is posted under its tag with id 1.
     */
    private fun reconcileTray(effects: List<NotificationEmission> = emptyList()) {
        NotificationPresentation.reconcile(state.value, System.currentTimeMillis(), effects, object : NotificationTray {
            override fun activeTags(): Set<String> = context.getSystemService(NotificationManager::class.java).activeNotifications.mapNotNull { it.tag }.toSet()
            override fun cancel(tag: String) = context.getSystemService(NotificationManager::class.java).cancel(tag, 1)
            override fun post(tag: String, emission: NotificationEmission): Boolean = show(tag, emission)
        })
    }

    // Показывает уведомление элемента под указанным тегом. Без звука не публикует повторно
    // уже активное уведомление с тем же отпечатком содержимого.
    private fun show(tag: String, event: NotificationEmission): Boolean {
        // The keys to trace are the incoming keys for this generation, or the emission's own key
        // when none arrived by push.
        val expected = state.value.incoming.filter { it.startsWith("${event.item.generation}:") }.toMutableSet().ifEmpty {
            mutableSetOf(event.item.key(event.occurrence))
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        // Channels are ensured before their importance is checked below.
        ReminderPermissions.channels(context)
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled() ||
            (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        ) {
            expected.forEach { trace(NotificationTraceStage.POST_BLOCKED, state.value.binding + ":" + it, event.item.generation) }
            return false
        }
        val item = event.item
        // The first direct-action attempt for this generation decides the extra line, but a stored
        // action error takes precedence over it.
        val action = state.value.attempts.firstOrNull {
            it.item.generation == item.generation && it.action in setOf("authorize", "submit", "accept", "return")
        }
        val actionError = state.value.actionErrors[item.generation] ?: action?.let {
            if (it.phase == "conflict") "Команда не применена. Откройте Elmevio и проверьте актуальное состояние."
            else "Ожидается подтверждение. Повтор «${when (it.action) { "submit" -> "Выполнено"; "accept" -> "Принять"; "return" -> "Вернуть"; else -> "Согласовать" }}» проверит ту же команду."
        }
        val body = NotificationReducer.body(state.value, item) + if (actionError == null) "" else "\n$actionError"
        val channel = if (item.kind == "personal") "reminders" else "requests"
        // A channel the user has turned off blocks posting in the same way as disabled
        // notifications.
        if (manager.getNotificationChannel(channel)?.importance == NotificationManager.IMPORTANCE_NONE) {
            expected.forEach { trace(NotificationTraceStage.POST_BLOCKED, state.value.binding + ":" + it, event.item.generation) }
            return false
        }
        val presentation = NotificationPresentation.fingerprint(state.value.binding, item, body, event.occurrence)
        // The fingerprint is stored in the notification's extras. A silent emission whose
        // fingerprint matches the active notification counts as posted, and nothing is reposted.
        if (!event.sound && manager.activeNotifications.any {
                it.tag == tag && it.id == 1 && it.notification.extras.getString("elmevio.presentation") == presentation
            }
        ) return true
        // Items with a comment are hidden entirely on a secure lock screen; other items show the
        // generic public version there.
        val builder = NotificationCompat.Builder(context, channel)
            .addExtras(Bundle().apply { putString("elmevio.presentation", presentation) })
            .setSmallIcon(R.drawable.ic_notification_elmevio)
            .setContentTitle(item.title())
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setVisibility(
                if (NotificationReducer.comment(state.value, item) == null) NotificationCompat.VISIBILITY_PRIVATE
                else NotificationCompat.VISIBILITY_SECRET
            )
            .setPublicVersion(
                NotificationCompat.Builder(context, "reminders")
                    .setSmallIcon(R.drawable.ic_notification_elmevio)
                    .setContentTitle("Elmevio")
                    .setContentText("Есть напоминание или запрос")
                    .build()
            )
        val panel = pending(item, "panel")
        // Swiping the notification away sends the same dismiss broadcast that pending builds for
        // the "dismiss" mode.
        builder.setContentIntent(panel).setAutoCancel(false).setGroup("elmevio")
            .setSilent(!event.sound).setOnlyAlertOnce(!event.sound)
            .setDeleteIntent(
                PendingIntent.getBroadcast(
                    context,
                    item.generation.hashCode(),
                    Intent(context, NotificationAlarmReceiver::class.java)
                        .setData(Uri.parse("elmevio-dismiss://${state.value.binding}/${item.generation}"))
                        .setAction("dismiss")
                        .putExtra("binding", state.value.binding)
                        .putExtra("generation", item.generation),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        // Each kind has its own button set. Personal items offer snooze and complete only when
        // allowed, the other listed kinds have fixed buttons, and unknown kinds get none.
        val actions = when (item.kind) {
            "personal" -> listOfNotNull(
                if (item.canPlan) "Отложить" to "snooze" else null,
                if (item.canComplete) "Выполнено" to "submit" else null,
                "Отклонить" to "dismiss"
            )
            "authorization" -> listOf("Отложить" to "snooze", "Согласовать" to "approve", "Отказать" to "reject")
            "acceptance" -> listOf("Отложить" to "snooze", "Принять" to "accept", "Вернуть" to "return")
            "membership" -> listOf("Одобрить" to "approve", "Отклонить" to "reject")
            else -> emptyList()
        }
        // Each button's intent comes from pending, so direct modes send a broadcast and the others
        // open ReminderActivity.
        actions.forEach { (title, actionMode) -> builder.addAction(0, title, pending(item, actionMode)) }
        expected.forEach { trace(NotificationTraceStage.POST_ATTEMPT, state.value.binding + ":" + it, event.item.generation) }
        try {
            // A SecurityException means posting was refused and returns false; any other exception
            // is traced and rethrown.
            NotificationManagerCompat.from(context).notify(tag, 1, builder.build())
        } catch (exception: SecurityException) {
            expected.forEach { trace(NotificationTraceStage.POST_BLOCKED, state.value.binding + ":" + it, event.item.generation) }
            return false
        } catch (exception: Exception) {
            expected.forEach { trace(NotificationTraceStage.POST_FAILED, state.value.binding + ":" + it, event.item.generation) }
            throw exception
        }
        expected.forEach { trace(NotificationTraceStage.POST_RETURNED, state.value.binding + ":" + it, event.item.generation) }
        return true
    }

    // Выбранный транспорт хранится в настройках; по умолчанию используется локальный.
    @Synchronized
    fun selectedTransport() = prefs.getString("transport", "local") ?: "local"

    // Транспорт и сброс адреса провайдера сохраняются одной операцией.
    @Synchronized
    fun selectTransport(provider: String) {
        // Only the three listed transports are accepted; any other value throws
        // IllegalArgumentException. Switching clears the stored address in the same commit and
        // then requests a sync.
        require(provider in setOf("local", "fcm", "rustore"))
        if (selectedTransport() == provider) return
        check(prefs.edit().putString("transport", provider).remove("address").commit())
        requestSync()
    }

    @Synchronized
    fun providerRegistration(): Pair<String, String?> = PushTransportPolicy.registration(selectedTransport(), prefs.getString("address", null))

    @Synchronized
    fun providerAddress(provider: String, address: String) {
        // Only provider transports take an address. Nothing is written or synced when the policy
        // reports no change.
        require(provider in setOf("fcm", "rustore"))
        if (!PushTransportPolicy.addressChanged(selectedTransport(), provider, prefs.getString("address", null), address)) return
        check(prefs.edit().putString("address", address).commit())
        requestSync()
    }

    // Принимает сообщение провайдера и запоминает не более 256 последних входящих ключей.
    @Synchronized
    fun providerMessage(data: Map<String, String>) {
        // Messages for another binding, or messages that arrive while nobody is bound, are traced
        // and dropped.
        if (data["binding"] != state.value.binding || state.value.owner.isEmpty()) {
            trace(NotificationTraceStage.CALLBACK_REJECTED)
            return
        }
        // The generation must parse as a UUID and is normalised to its canonical lowercase form,
        // so the same key results whatever case the provider sent.
        val generation = runCatching { UUID.fromString(data["generation"]).toString() }.getOrNull() ?: return
        val occurrence = data["occurrence"]?.toLongOrNull()?.takeIf { it >= 0 } ?: return
        val key = "$generation:$occurrence"
        try {
            if (key !in state.value.incoming) update {
                // Set.plus keeps insertion order, so takeLast keeps the newest keys: with 256
                // already stored, adding a 257th drops the oldest.
                it.copy(incoming = (it.incoming + key).toList().takeLast(256).toSet())
            }
            trace(NotificationTraceStage.INCOMING_COMMITTED, state.value.binding + ":" + key)
        } catch (exception: Exception) {
            trace(NotificationTraceStage.INCOMING_STORAGE_FAILED, state.value.binding + ":" + key)
            throw exception
        }
        // Every accepted message requests a sync, including one whose key was already stored.
        requestSync()
    }
}
