/*
 * Keeps a process-wide diagnostic trace of notification events, stored in a no-backup JSON file
 * through AtomicFile. get builds a single instance from the application context. observe registers
 * it with the process lifecycle, so foreground and background transitions set the flag passed with
 * every record. start begins tracing and launches a background loop that checks the trace every
 * minute while the file exists; clear cancels that loop.
 */
package ru.elmevio.task.notifications

import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.io.File
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NotificationDiagnostics private constructor(context: Context) : DefaultLifecycleObserver {
    private val file = AtomicFile(File(context.noBackupFilesDir, "notification-diagnostic.json"))
    private val trace = NotificationTrace(
        read = { file.baseFile.takeIf(File::exists)?.let { file.openRead().use { stream -> stream.readBytes().toString(Charsets.UTF_8) } } },
        write = { text ->
            if (text == null) {
                file.delete()
            } else {
                val stream = file.startWrite()
                try {
                    stream.write(text.toByteArray(Charsets.UTF_8))
                    file.finishWrite(stream)
                } catch (error: Exception) {
                    file.failWrite(stream)
                    throw error
                }
            }
        },
        utc = System::currentTimeMillis,
        elapsed = SystemClock::elapsedRealtime,
    )
    /**
     * SupervisorJob keeps the scope usable if one cleanup job fails, so a later scheduleCleanup
     * can still launch.
     */
    private val maintenance = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var cleanup: Job? = null
    /**
     * The lifecycle callbacks write this flag and event reads it, possibly from other threads.
     */
    @Volatile private var foreground = false

    init {
        trace.active()
        // If a file survives from an earlier process, the periodic check resumes without waiting
        // for start.
        if (file.baseFile.exists()) scheduleCleanup()
    }

    fun observe() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        event(NotificationTraceStage.PROCESS_START)
    }

    override fun onStart(owner: LifecycleOwner) {
        foreground = true
        event(NotificationTraceStage.FOREGROUND)
    }

    override fun onStop(owner: LifecycleOwner) {
        foreground = false
        event(NotificationTraceStage.BACKGROUND)
    }

    fun event(
        stage: NotificationTraceStage,
        key: String? = null,
        run: String? = null,
        result: NotificationTraceResult = NotificationTraceResult.NONE,
        targetUtcMs: Long? = null,
    ) {
        // Recording failures are swallowed, so callers of event never see an exception from the
        // trace.
        runCatching {
            trace.record(stage, key, run, foreground, result, targetUtcMs)
        }
    }

    private fun scheduleCleanup() {
        // Cancelling the previous job keeps at most one check loop running, even when start is
        // called repeatedly.
        cleanup?.cancel()
        // Re-checks the trace every minute while the diagnostic file exists.
        cleanup = maintenance.launch {
            if (!file.baseFile.exists()) return@launch
            delay(60_000L)
            while (true) {
                // Each pass ignores failures from active; the loop ends once the file is gone.
                runCatching { trace.active() }
                if (!file.baseFile.exists()) return@launch
                delay(60_000L)
            }
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    fun start() {
        // If trace.start throws NoSuchAlgorithmException, the exception propagates and no cleanup
        // loop is scheduled.
        trace.start(foreground)
        scheduleCleanup()
    }

    fun stop() = trace.stop()
    fun clear() {
        cleanup?.cancel()
        trace.clear()
    }
    fun active(): Boolean = trace.active()
    fun export(): String? = trace.export()

    companion object {
        @Volatile private var instance: NotificationDiagnostics? = null
        // Double-checked locking on the volatile field. Only the application context is kept, so
        // the instance never holds a shorter-lived context.
        fun get(context: Context): NotificationDiagnostics = instance ?: synchronized(this) {
            instance ?: NotificationDiagnostics(context.applicationContext).also { instance = it }
        }
    }
}
