/*
 * Runs the notification sync as a scheduled platform job. onStartJob asks NotificationRuntime
 * whether to begin, then runs performScheduledSync in a main-thread coroutine and reports the
 * outcome through finishScheduledJob and jobFinished. The fields current, currentTrace and job
 * describe the one run in progress. onStopJob and onDestroy clear them and cancel the coroutine,
 * so a run that ends late sees it no longer owns the job and skips finishing. Each run gets a
 * random trace id, used for its start, stop and finish trace events.
 */
package ru.elmevio.task.notifications

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

class NotificationSyncJob : JobService() {
    private var job: Job? = null
    private var current: JobParameters? = null
    private var currentTrace: String? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val context: Context = this
        // Returning false tells the system there is no pending work, so nothing else is set up.
        if (!NotificationRuntime.get(context).beginScheduledJob()) return false
        // Cancels any earlier run; replacing current below also makes that run's identity check
        // fail.
        job?.cancel()
        current = params
        val trace = UUID.randomUUID().toString()
        currentTrace = trace
        NotificationRuntime.get(context).traceIncoming(NotificationTraceStage.JOB_START, trace)
        job = CoroutineScope(Dispatchers.Main).launch {
            val success = try {
                NotificationRuntime.get(this@NotificationSyncJob).performScheduledSync()
                true
            } catch (_: TimeoutCancellationException) {
                false
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                false
            }
            // Only finish if this run still owns the job (not stopped or replaced meanwhile)
            if (current === params) {
                current = null; currentTrace = null
                NotificationRuntime.get(this@NotificationSyncJob).traceIncoming(NotificationTraceStage.JOB_FINISH, trace)
                NotificationRuntime.get(this@NotificationSyncJob).finishScheduledJob(success) {
                    jobFinished(params, it)
                }
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Matches by jobId, not by identity, so stop requests for other job ids leave the running
        // sync alone.
        val tracked = current?.jobId == params.jobId
        NotificationRuntime.get(this).traceIncoming(NotificationTraceStage.JOB_STOP, currentTrace.takeIf { tracked })
        if (tracked) {
            current = null
            currentTrace = null
            job?.cancel()
        }
        // Asks the system to reschedule only while the runtime state's owner is non-blank.
        return NotificationRuntime.get(this).state.value.owner.isNotBlank()
    }

    override fun onDestroy() {
        current = null
        currentTrace = null
        job?.cancel()
        super.onDestroy()
    }
}
