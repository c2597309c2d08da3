package ru.elmevio.task.notifications

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import ru.elmevio.task.BuildConfig
import ru.elmevio.task.auth.SupabaseClientProvider

class NotificationRuntime private constructor(private val context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val prefs = context.getSharedPreferences("notification_runtime", Context.MODE_PRIVATE)
    private val state = MutableStateFlow(NotificationSnapshot(ownerProvider().orEmpty(), readiness = readiness(context)))
    private val syncLock = Mutex()
    private val jobReservation = NotificationJobReservation(context, prefs)
    private val alarmTrace = NotificationAlarmTrace(context)

    private var feedRevision = 0L

    companion object {
        @Volatile private var instance: NotificationRuntime? = null
        fun get(context: Context): NotificationRuntime = instance ?: synchronized(this) {
            // The application context is kept, so the singleton never holds an activity.
            instance ?: NotificationRuntime(context.applicationContext).also { instance = it }
        }
    }

    @Synchronized
    internal fun acceptFeed(binding: String, fresh: List<NotificationItem>): NotificationFeedReceipt? {
        // A feed fetched for an earlier binding is dropped and gets no receipt.
        if (state.value.binding != binding) return null
        // Every incoming item is stored with text disallowed, whatever the feed sent.
        val next = update { NotificationReducer.sync(it, fresh.map { item -> item.copy(textAllowed = false) }) }
        // Each accepted feed gets a new revision, so a receipt names the feed it came from.
        feedRevision += 1
        return NotificationFeedReceipt(next, feedRevision).also { tick() }
    }

    // Enriches the current snapshot with the text rights of this feed's workspace and refreshes the tray.
    @Synchronized
    private fun acceptTextRights(receipt: NotificationFeedReceipt, workspace: JsonObject) {
        update { NotificationTextRights.enrich(it, feedRevision, receipt, workspace) }
        reconcileTray()
    }

    // Applies the versions of a successful attempt; missing versions count as 0.
    @Synchronized
    private fun acceptReceipt(binding: String, attempt: NotificationAttempt, json: JsonObject) {
        if (state.value.binding != binding) return
        update {
            NotificationReducer.success(
                it, attempt.id,
                json["version"]?.jsonPrimitive?.longOrNull ?: 0,
                json["planVersion"]?.jsonPrimitive?.longOrNull ?: 0,
                json["reminderVersion"]?.jsonPrimitive?.longOrNull ?: 0
            )
        }
        reconcileTray()
        schedule()
    }

    // Switches the owner and revokes the previous owner's installation when its session is still current.
    fun bind(owner: String) = bindInternal(owner, revokeOld = true)

    @Synchronized
    private fun bindInternal(owner: String, revokeOld: Boolean) {
        // Rebinding the same owner is a no-op, so it never clears the tray or alarms.
        if (state.value.owner == owner) return
        val old = state.value
        val client = if (SupabaseClientProvider.isConfigured()) SupabaseClientProvider.client else null
        // The token is read before the state is rebound, and only while the signed-in user is
        // still the old owner, so a revoke never uses another user's session.
        val oldToken = client
            ?.takeIf { it.auth.currentUserOrNull()?.id == old.owner }
            ?.auth?.currentSessionOrNull()?.accessToken
        update { NotificationReducer.bind(it, owner) }
        prefs.edit().remove("morning").commit()
        context.getSystemService(NotificationManager::class.java).cancelAll()
        context.getSystemService(AlarmManager::class.java).cancel(alarmIntent())
        alarmTrace.cancelled()
        context.getSystemService(JobScheduler::class.java).cancel(2702)
        jobReservation.cancel()
        NotificationWriteFence.clear()
        // The revoke runs under the sync lock, so it never overlaps a sync, and its failures are
        // ignored.
        if (revokeOld && old.owner.isNotEmpty() && oldToken != null) {
            scope.launch {
                runCatching {
                    syncLock.withLock {
                        revokePinned(old, oldToken)
                    }
                }
            }
        }
        // An empty owner means signed out, so there is nothing to sync.
        if (owner.isNotEmpty()) requestSync()
    }

    // Unbinds locally, then revokes the old owner's installation under the sync lock, best effort and bounded
    // by a timeout.
    suspend fun beforeSignOut() {
        val old = state.value
        val client = if (SupabaseClientProvider.isConfigured()) SupabaseClientProvider.client else null
        val token = client
            ?.takeIf { it.auth.currentUserOrNull()?.id == old.owner }
            ?.auth?.currentSessionOrNull()?.accessToken
        // Local revocation is turned off here because this method revokes itself and waits for it,
        // rather than launching it in the background.
        bindInternal("", revokeOld = false)
        if (old.owner.isBlank() || token == null) return
        // Waits at most 20 seconds; a timeout or failure is swallowed, so sign-out always goes on.
        runCatching { withTimeout(20_000) { syncLock.withLock { revokePinned(old, token) } } }
    }

    private suspend fun revokePinned(old: NotificationSnapshot, token: String) {
        withContext(Dispatchers.IO) {
            NotificationEndpoint.revoke(token, BuildConfig.FUNCTIONS_BASE, old.instanceId)
        }
    }
}
