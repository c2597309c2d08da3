package ru.elmevio.task.notifications

import android.app.job.JobScheduler
import android.content.Context
import java.time.LocalTime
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
import kotlinx.serialization.json.Json

class NotificationRuntime private constructor(
    private val context: Context,
) {
    companion object {
        const val JOB = 2702

        @Volatile private var ready: NotificationRuntime? = null

        /**
         * Double-checked locking creates one instance per process. The application context is kept
         * so that no Activity is retained.
         */
        fun get(context: Context): NotificationRuntime = ready ?: synchronized(this) {
            ready ?: NotificationRuntime(context.applicationContext).also { ready = it }
        }
    }

    private var feedRevision = 0L

    @Volatile
    var foreground = false

    @Volatile
    var panelActivity = false
        set(value) {
            field = value
            // The setter also registers or drops the "activity" id in the panel window set.
            panelWindow("activity", value)
        }

    private val json = Json { ignoreUnknownKeys = true }
    private val prefs = context.getSharedPreferences("notification_schedule_v1", Context.MODE_PRIVATE)

    // Restored items start out unshown; a missing or unreadable saved state falls back to an empty snapshot.
    private val mutable = MutableStateFlow(
        runCatching {
            json.decodeFromString(NotificationSnapshot.serializer(), prefs.getString("state", null) ?: "{}")
        }.getOrDefault(NotificationSnapshot()).let { restored ->
            restored.copy(
                items = restored.items.map { it.copy(shown = false) },
            )
        },
    )
    val state: StateFlow<NotificationSnapshot> = mutable.asStateFlow()
    /**
     * With SupervisorJob, a failure in one signal loop does not cancel the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val syncLock = Mutex()
    private val syncControl = NotificationSyncControl({ System.currentTimeMillis() })
    /**
     * Conflated, so signals sent while a sync is running collapse into one further sync.
     */
    private val syncSignals = Channel<Unit>(Channel.CONFLATED)
    /**
     * Only the latest unstarted action is kept; a newer send replaces a waiting one.
     */
    private val rightsSignals = Channel<suspend () -> Unit>(Channel.CONFLATED)
    private val registrationLease = NotificationRegistrationLease { System.currentTimeMillis() }
    /**
     * Records whether the job was already pending with the scheduler when this instance was built.
     */
    private val jobReservation = NotificationJobReservation(
        context.getSystemService(JobScheduler::class.java).getPendingJob(JOB) != null,
    )
    private val alarmTrace = NotificationAlarmTrace(trace = { stage, reason, generation ->
        trace(stage = stage, reason = reason, generation = generation)
    })
    private val panelWindows = mutableSetOf<String>()
    private val mutablePanelVisible = MutableStateFlow(false)
    val panelVisible: StateFlow<Boolean> = mutablePanelVisible.asStateFlow()

    val morning: String? get() = prefs.getString("morning", null)

    init {
        // Writes that were in flight when the process died stay fenced until they are resolved.
        state.value.attempts
            .filter { setOf("unsent", "unknown").contains(it.phase) }
            .forEach { NotificationWriteFence.acquire(it.item.subjectId, it.id) }

        scope.launch {
            for (signal in syncSignals) {
                try {
                    // TimeoutCancellationException is a subclass of CancellationException, so it
                    // must be caught first. Otherwise a timeout would be rethrown and end this
                    // loop.
                    performScheduledSync()
                } catch (exception: TimeoutCancellationException) {
                    // A timed-out sync is dropped; the next signal retries.
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    // A failed sync must not stop the signal loop.
                }
            }
        }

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
        // The panel counts as visible while any id is registered. Repeated adds of one id count
        // once.
        mutablePanelVisible.value = panelWindows.isNotEmpty()
    }

    @Synchronized
    fun update(change: (NotificationSnapshot) -> NotificationSnapshot): NotificationSnapshot {
        val snapshot = change(mutable.value)
        // An unchanged snapshot skips both the write and the emission.
        if (snapshot == mutable.value) return mutable.value
        // The snapshot is committed synchronously before it is published. If the commit fails,
        // check throws and the flow keeps the previous value.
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

    private fun updateForBinding(
        binding: String,
        change: (NotificationSnapshot) -> NotificationSnapshot,
    ): NotificationSnapshot = update {
        NotificationReducer.forBinding(it, binding, change)
    }

    // Shows the error even when it cannot be persisted.
    @Synchronized
    private fun showWriteError(message: String) {
        runCatching {
            update { it.copy(error = message) }
        }.onFailure {
            // This error lives only in memory and is not restored after a restart.
            mutable.value = mutable.value.copy(error = message)
        }
    }

    @Synchronized
    private fun acceptTimes(binding: String, morning: Int, evening: Int) {
        // Times are minutes after midnight, from 0 to 1439.
        if (state.value.binding == binding && morning in 0 until 1440 && evening in 0 until 1440) {
            // For example, 450 minutes becomes 07:30.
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
}
