package ru.elmevio.task.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.elmevio.task.auth.SupabaseClientProvider
import ru.rustore.sdk.pushclient.RuStorePushClient
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import stubs.supabase.Member
import stubs.supabase.SupabaseStandIn
import stubs.supabase.Task
import stubs.supabase.Team
import stubs.supabase.newId

// N1-N5: a signed-in user's reminders against the Supabase stand-in, through the runtime, the tray and the panel.
@RunWith(RobolectricTestRunner::class)
class ReminderJobsTest {
    /**
     * Launches nothing itself; ActivityScenario opens the panel in the tests that need it.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val stand = SupabaseStandIn.shared()
    /**
     * Set in signIn from the test application.
     */
    private lateinit var app: Application
    /**
     * The signed-up user's id, bound to the runtime and used for plans, assignees and
     * registrations.
     */
    private lateinit var uid: String
    private lateinit var team: Team

    // One runtime per process: each test gets a fresh one on its own application. Dropped after the test too, so the
    // next application's onCreate (PushBridge.refresh) does not wait on this one while it still syncs.
    @Before @After
    fun dropRuntime() = NotificationRuntime::class.java.getDeclaredField("ready").apply { isAccessible = true }.set(null, null)

    @Before
    fun signIn() {
        app = ApplicationProvider.getApplicationContext()
        // The active network is marked validated and notification posting is granted, so any
        // connectivity or permission check in the runtime sees an online device that may post.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val mail = "n-${UUID.randomUUID()}@example.com"
        runBlocking { SupabaseClientProvider.client.auth.signUpWith(Email) { email = mail; password = "Secret-123456" } }
        // !! fails here if sign-up left the client without a user.
        uid = SupabaseClientProvider.client.auth.currentUserOrNull()!!.id
        // Inside tx, the team is stored in teams and the user added to members in one step.
        team = stand.tx { Team(newId(), "Команда", uid, Instant.now()).also { teams[it.id] = it; members += Member(it.id, uid, Instant.now()) } }
    }

    private fun task(text: String, assignee: String = uid, due: Instant? = null, pending: Boolean = false): Task = stand.tx {
        // nextNumber++ hands out the team's current number and advances it for the next task. A
        // due time goes onto this user's plan for the task as its control time; a pending task is
        // marked as submitted a minute ago.
        Task(newId(), team.id, team.nextNumber++, uid, assignee, text, Instant.now(), 0).also { t ->
            due?.let { t.plan(uid).controlAt = it }
            if (pending) { t.status = "pending_acceptance"; t.submittedAt = Instant.now().minusSeconds(60) }
            tasks[t.id] = t
        }
    }

    /**
     * Polls every 50 ms for up to 30 s, idling the main looper each round so posted main-thread
     * work runs; on timeout, check throws with the label.
     */
    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Waits for the panel to show [text] (it loads its state after the activity starts). */
    private fun shown(text: String) = compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        // Waits first, since the panel fills in only after it loads.
        shown(text)
        compose.onNodeWithText(text).performClick()
    }

    /**
     * get returns the runtime created after dropRuntime cleared the last one; bind attaches it to
     * this user.
     */
    private fun bound(): NotificationRuntime = NotificationRuntime.get(app).also { it.bind(uid) }
    /**
     * Matches on subjectId, which holds the task id; null until the feed has the task.
     */
    private fun item(runtime: NotificationRuntime, subject: String) = runtime.state.value.items.firstOrNull { it.subjectId == subject }
    /**
     * Every notification currently in the shadow tray.
     */
    private fun tray() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun n1_signedInUserIsBoundSyncedRegisteredAndAlarmed() {
        val due = Instant.now().plusSeconds(7200)
        // Due two hours ahead, so it is scheduled but not yet fired.
        val t = task("Позвонить поставщику", due = due)
        val runtime = bound()
        waitUntil("feed") { item(runtime, t.id) != null }
        assertEquals(due.toEpochMilli(), item(runtime, t.id)!!.dueAtMs)
        waitUntil("registration") { stand.tx { registrations[runtime.state.value.installation]?.userId == uid } }
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        // The next alarm is set for exactly the reminder's due time.
        assertEquals(due.toEpochMilli(), alarm!!.triggerAtMs)
    }

    @Test
    fun signOutRevokesTheInstallationAndUnbinds() {
        val runtime = bound()
        val installation = runtime.state.value.installation
        waitUntil("registration") { stand.tx { registrations[installation] } != null }
        // beforeSignOut runs before the session ends: it clears the owner and removes the
        // installation's registration on the server.
        runBlocking { runtime.beforeSignOut() }
        assertEquals("", runtime.state.value.owner)
        assertNull(stand.tx { registrations[installation] })
    }

    @Test
    fun aCommandTheServerRefusesStaysAConflict() {
        val t = task("Устаревшая", due = Instant.now().minusSeconds(60))
        val runtime = bound()
        waitUntil("feed") { item(runtime, t.id) != null }
        // Raising the server's version after the feed leaves the runtime holding a stale one, so
        // the submit below is refused.
        stand.tx { t.version++ }
        runtime.business(item(runtime, t.id)!!, "submit", binding = runtime.state.value.binding)
        waitUntil("conflict") { runtime.state.value.attempts.singleOrNull()?.phase == "conflict" }
        // The refused submit leaves the task active on the server.
        assertEquals("active", stand.tx { t.status })
        assertTrue(runtime.state.value.statusText!!.startsWith("Действие не применено"))
        waitUntil("tray") { tray().isNotEmpty() }
        // The conflict is also posted to the tray; opening the panel from that notification's
        // saved intent shows the same status text.
        ActivityScenario.launch<ReminderActivity>(Intent(shadowOf(tray().single().contentIntent).savedIntent)).use { shown(runtime.state.value.statusText!!) }
    }

    @Test
    fun n2_dueReminderShowsInTheTrayAndThePanel() {
        val t = task("Проверить отчёт", due = Instant.now().minusSeconds(60))
        val runtime = bound()
        waitUntil("tray") { tray().isNotEmpty() }
        // single fails if the one overdue task produced anything but one notification.
        val shown = tray().single()
        assertEquals("reminders", shown.channelId)
        // "android.text" is the key of the notification's body text.
        assertTrue(shown.extras.getCharSequence("android.text").toString().contains("Проверить отчёт"))
        // Firing also puts the item's generation into the panel list.
        assertTrue(item(runtime, t.id)!!.generation in runtime.state.value.panel)
        ActivityScenario.launch<ReminderActivity>(Intent(shadowOf(shown.contentIntent).savedIntent)).use {
            shown("Проверить отчёт")
            tap("Отложить")
            tap("1 час")
            // Done when no command is pending and the due time has moved past now.
            waitUntil("snoozed") { runtime.state.value.attempts.isEmpty() && item(runtime, t.id)!!.dueAtMs > System.currentTimeMillis() }
        }
    }

    @Test
    fun n3_otherDateInThePanelMovesToThePickedTime() {
        val t = task("На другой день", due = Instant.now().minusSeconds(60))
        val runtime = bound()
        waitUntil("tray") { tray().isNotEmpty() }
        ActivityScenario.launch<ReminderActivity>(Intent(shadowOf(tray().single().contentIntent).savedIntent)).use {
            tap("Отложить")
            // Другое, Далее and Сохранить accept the picker's defaults; the check is only that
            // client and server agree afterwards.
            tap("Другое")
            tap("Далее")
            tap("Сохранить")
            waitUntil("moved") { stand.tx { t.plan(uid).movedAt } != null && runtime.state.value.attempts.isEmpty() }
        }
        // The client's due time equals the control time the server stored for the move.
        assertEquals(Instant.ofEpochMilli(item(runtime, t.id)!!.dueAtMs), stand.tx { t.plan(uid).controlAt })
    }

    /** Opens the panel from [text]'s tray notification, taps [button] and waits until [done]. */
    private fun tapInPanel(text: String, button: String, done: () -> Boolean) {
        // single with a predicate picks the notification for this task and fails unless there is
        // exactly one.
        val shown = tray().single { it.extras.getCharSequence("android.text").toString().contains(text) }
        ActivityScenario.launch<ReminderActivity>(Intent(shadowOf(shown.contentIntent).savedIntent)).use {
            shown(text)
            tap(button)
            waitUntil(button, done)
        }
    }

    @Test
    fun n3_panelActionsReachTheServer() {
        val done = task("Сделать", due = Instant.now().minusSeconds(30))
        val declined = task("Отклонить меня", due = Instant.now().minusSeconds(10))
        // Assigned to someone else and already submitted, so it reaches this user as an acceptance
        // request.
        val accepted = task("Принять работу", assignee = newId(), pending = true)
        val runtime = bound()
        // Three notifications: two overdue reminders and the acceptance request.
        waitUntil("tray") { tray().size == 3 }
        tapInPanel("Сделать", "Выполнено") { stand.tx { done.status } == "completed" }
        // Declining pushes the reminder to a later time rather than closing the task.
        tapInPanel("Отклонить меня", "Отклонить") { runtime.state.value.attempts.isEmpty() && item(runtime, declined.id)!!.dueAtMs > System.currentTimeMillis() }
        tapInPanel("Принять работу", "Принять") { stand.tx { accepted.closedReason } == "accepted" }
        assertTrue(stand.tx { item(runtime, declined.id)!!.dueAtMs == declined.plan(uid).controlAt!!.toEpochMilli() })
    }

    @Test
    fun n4_trayButtonActsThroughTheReceiver() {
        val t = task("Завершить из шторки", due = Instant.now().minusSeconds(60))
        val runtime = bound()
        waitUntil("tray") { tray().isNotEmpty() }
        // The tray action is found by its title.
        val button = tray().single().actions.single { it.title == "Выполнено" }
        // The action's saved intent is handed straight to the receiver, as a tap on the button
        // would deliver it.
        NotificationAlarmReceiver().onReceive(app, shadowOf(button.actionIntent).savedIntent)
        waitUntil("submit") { stand.tx { t.status } == "completed" }
        // Once completed, the task drops out of the feed and its notification is cancelled.
        waitUntil("feed") { item(runtime, t.id) == null && tray().isEmpty() }
    }

    @Test
    fun n5_pushMessageWakesASync() {
        val runtime = bound()
        waitUntil("first sync") { stand.tx { registrations[runtime.state.value.installation] } != null }
        // refresh chooses the push transport; RuStore is the one selected here.
        PushBridge.refresh(app)
        assertEquals("rustore", runtime.selectedTransport())
        var token: String? = null
        // The listener fills token asynchronously; the wait below compares against whatever it
        // holds on each try.
        RuStorePushClient.getToken().addOnSuccessListener { token = it }
        // Done when the installation is registered with RuStore as its transport and the token as
        // its address.
        waitUntil("token registered") { stand.tx { registrations[runtime.state.value.installation]?.let { it.transport to it.address } } == ("rustore" to token) }
        val generation = UUID.randomUUID().toString()
        Robolectric.setupService(ElmevioRuStoreService::class.java)
            .onMessageReceived(RemoteMessage(data = mapOf("binding" to runtime.state.value.binding, "generation" to generation, "occurrence" to "2")))
        waitUntil("receipt") { "$generation:2" in stand.tx { receipts.toList() } && runtime.state.value.incoming.isEmpty() }
    }
}
