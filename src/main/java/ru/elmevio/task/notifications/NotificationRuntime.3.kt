package ru.elmevio.task.notifications

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.CoroutineScope

class NotificationRuntime private constructor(
    private val context: Context
) {
    companion object {
        private const val JOB_ID = 2702

        @Volatile private var instance: NotificationRuntime? = null

        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: NotificationRuntime(context.applicationContext).also { instance = it }
        }
    }

    private val state: StateFlow<NotificationSnapshot> = NotificationState(context.applicationContext).snapshot
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val syncControl = NotificationSyncControl()
    /**
     * Conflated, so repeated requests collapse into one pending signal and trySend never suspends.
     */
    private val syncSignals = Channel<Unit>(Channel.CONFLATED)
    private val jobReservation = NotificationJobReservation()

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
            val result = scheduler.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(context, NotificationSyncJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build()
            )
            traceIncoming(
                if (result == JobScheduler.RESULT_SUCCESS) NotificationTraceStage.JOB_SCHEDULED
                else NotificationTraceStage.JOB_REJECTED
            )
            // Tells the reservation whether the OS accepted the job.
            result == JobScheduler.RESULT_SUCCESS
        }
        // Signal an immediate sync only on a validated network; otherwise the scheduled job
        // carries it.
        if (connected()) syncSignals.trySend(Unit)
    }

    internal suspend fun performScheduledSync() {
        withContext(Dispatchers.IO) {
            syncControl.run { synchronize() }
        }
    }

    @Synchronized
    internal fun beginScheduledJob(): Boolean {
        // Without an owner the reservation is released and the job reports there is nothing to
        // run.
        if (state.value.owner.isBlank()) {
            jobReservation.cancel()
            return false
        }
        jobReservation.started()
        return true
    }

    @Synchronized
    internal fun finishScheduledJob(ok: Boolean, notifyOs: (Boolean) -> Unit) {
        // Ask the OS to retry only while an owner is still set and either this run failed or a new
        // request arrived during it.
        jobReservation.finish(
            retry = state.value.owner.isNotBlank() && (!ok || syncControl.pending()),
            notifyOs = notifyOs
        )
    }

    suspend fun synchronize(asyncRights: Boolean = false) {
        // One id per call ties all of this run's events together.
        val run = UUID.randomUUID().toString()
        val current = state.value
        val keys = current.incoming.map { "${current.binding}:$it" }
        // Without incoming keys a single keyless event is still recorded.
        fun trace(stage: NotificationTraceStage, result: NotificationTraceResult = NotificationTraceResult.NONE) {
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
            trace(NotificationTraceStage.SYNC_FAILED, traceResult(error))
            throw error
        }
    }

    internal fun traceIncoming(
        stage: NotificationTraceStage,
        run: String? = null
    ) {
        val current = state.value
        // With no incoming ids, one event is still recorded; the empty id becomes a null key.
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
        // Any failure while recording diagnostics is swallowed, so tracing never breaks scheduling
        // or sync.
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
}
