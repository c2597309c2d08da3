/*
 * Drives MainActivity end to end under Robolectric against the shared SupabaseStandIn store. Each
 * test seeds a fresh team and tasks directly with tx, signs a user in on SupabaseClientProvider's
 * client, starts the activity and taps Compose nodes found by text. It then polls the store until
 * the expected status or field appears. Every wait goes through waitUntil, which drains the main
 * looper between checks. The helpers share the activity field, so each start stops the previous
 * activity before building the next.
 */
package ru.elmevio.task.ui.tasks

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import java.time.Duration
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import ru.elmevio.task.MainActivity
import ru.elmevio.task.auth.SupabaseClientProvider
import stubs.supabase.Member
import stubs.supabase.Profile
import stubs.supabase.Role
import stubs.supabase.SupabaseStandIn
import stubs.supabase.Team
import stubs.supabase.User
import stubs.supabase.newId
import stubs.supabase.now
import stubs.supabase.Task as StoredTask

/**
 * K1-K7 through the task screens: a team of two in the stand-in (an admin author, a member), each test starting
 * MainActivity with the user's session stored on the app's client. Robolectric's default screen (w320dp-h470dp):
 * on a tall one, Compose never settles once an AlertDialog opens.
 */
@RunWith(RobolectricTestRunner::class)
class TaskJobsTest {
    /**
     * An empty rule launches nothing; it only queries the Compose tree of whatever activity start
     * has built.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    // The running MainActivity. A new start stops the one before, which finishes its writes in the background.
    private var activity: ActivityController<MainActivity>? = null

    /**
     * Returned by seed: the team's id and its two users, with the author holding the admin role.
     */
    class Seed(val teamId: String, val author: User, val member: User)

    companion object {
        /**
         * Together with nanoTime in seed, this makes every test's e-mails unique, so sign-ups on
         * the shared store never collide.
         */
        private val counter = AtomicInteger()
        lateinit var standIn: SupabaseStandIn

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            // One store serves the whole class and is never cleared; tests keep apart through
            // fresh teams and users.
            standIn = SupabaseStandIn.shared()
        }
    }

    private fun seed(): Seed {
        // For example, the third call gives a suffix starting "3-" followed by the current
        // nanoTime, and that suffix goes into both users' e-mails.
        val n = "${counter.incrementAndGet()}-${System.nanoTime()}"
        fun user(name: String): User {
            val mail = "$name-$n@team.example"
            // Sign-up runs on the app's own client, and the code expects it to leave a current
            // user; the !! fails the test otherwise. signIn replaces this session later.
            val id = runBlocking {
                val auth = SupabaseClientProvider.client.auth
                auth.signUpWith(Email) { email = mail; password = "Secret-123456" }
                auth.currentUserOrNull()!!.id
            }
            // The surname goes into the profile, which is created if the store lacks it, because
            // openAs waits for that surname on screen.
            return standIn.tx {
                profiles.getOrPut(id) { Profile(id, mail) }.surname = name
                users.getValue(id)
            }
        }
        val author = user("Иванов")
        val member = user("Петров")
        return standIn.tx {
            val team = Team(newId(), "Команда", author.id, now()).apply { timezone = "UTC" }
            teams[team.id] = team
            members += Member(team.id, author.id, now())
            members += Member(team.id, member.id, now())
            // Only the author gets the admin role; the member has a membership and nothing more.
            roles += Role(team.id, author.id, "admin", author.id, now())
            Seed(team.id, author, member)
        }
    }

    /**
     * The team's counter is post-incremented, so a counter at 5 gives this task number 5 and
     * leaves 6 for the next. The same number is passed again as the last argument.
     */
    private fun seedTask(seed: Seed, text: String, assignee: User, closed: Boolean = false): StoredTask = standIn.tx {
        val team = teams.getValue(seed.teamId)
        val number = team.nextNumber++
        StoredTask(newId(), team.id, number, seed.author.id, assignee.id, text, now(), number).also {
            // A closed task is stored as completed and accepted by the author, with every stamp
            // set to now, so it is already finished without any UI step.
            if (closed) {
                it.status = "completed"
                it.completedAt = now()
                it.closedAt = now()
                it.closedBy = seed.author.id
                it.closedReason = "accepted"
            }
            tasks[it.id] = it
        }
    }

    /**
     * Signing out first means no session left by seed or an earlier test survives. All seeded
     * users share one password.
     */
    private fun signIn(user: User) = runBlocking {
        val auth = SupabaseClientProvider.client.auth
        auth.signOut()
        auth.signInWith(Email) {
            email = user.email
            password = "Secret-123456"
        }
    }

    /** Signs [user] in on the app's client and starts MainActivity, which opens on the user's own task list. */
    private fun openAs(user: User) {
        signIn(user)
        start(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java))
        // The user's surname and the "Активные" tab both showing mark the list as loaded for this
        // user.
        waitFor(hasText(standIn.store.profiles.getValue(user.id).surname!!))
        waitFor(hasText("Активные"))
        // The start asks about reminders (notifications are off under Robolectric): put off.
        click("Позже")
    }

    private fun start(intent: Intent) {
        // The previous activity is paused and stopped before a new one is built; setup takes the
        // new one through create, start and resume.
        activity?.pause()?.stop()
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        waitUntil { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Polls for up to 30 seconds. On timeout, the error carries the semantics tree to depth 30 for
     * diagnosis.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) {
                error("timed out; screen:\n" + rule.onAllNodes(isRoot()).printToString(maxDepth = 30))
            }
            // Idling the main looper runs posted work and recomposition, and the short sleep gives
            // background work time between rounds.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun click(text: String) {
        waitFor(hasText(text))
        // Several nodes can carry the same text; the first in tree order is taken.
        rule.onAllNodes(hasText(text)).onFirst().performClick()
    }

    /** Waits for the task's row ("#n text"), scrolls the list to it and opens its card. */
    private fun openCard(text: String) {
        // The scrollable list may not exist yet or may not reach the row, so the scroll is retried
        // until it succeeds.
        waitUntil { runCatching { rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text, substring = true)) }.isSuccess }
        rule.onAllNodes(hasText(text, substring = true)).onFirst().performClick()
        // The assignee line appearing marks the card as open.
        waitFor(hasText("Исполнитель: "))
    }

    private fun field(label: String): SemanticsNodeInteraction {
        // Matching a set-text action together with the label means a plain label elsewhere is
        // never typed into.
        waitFor(hasSetTextAction() and hasText(label))
        return rule.onAllNodes(hasSetTextAction() and hasText(label)).onFirst()
    }

    @Test
    fun k1CreateATaskAfterAnEmptyTextIsRefused() {
        val seed = seed()
        openAs(seed.author)
        // Tapping create with no text must first show the length message; only then is text typed.
        click("Создать")
        waitFor(hasText("Введите текст задачи длиной от 1 до 500 символов."))
        field("Новая задача").performTextInput("Подготовить отчёт")
        click("Срочно")
        // The open form is taller than the screen: "Создать" is scrolled to with the list.
        tapInCard("Создать")
        // Success is judged from the store: matching text, the seeded team and urgent priority
        // together.
        waitUntil { standIn.store.tasks.values.any { it.text == "Подготовить отчёт" && it.teamId == seed.teamId && it.priority == "urgent" } }
    }

    /** [user]'s list, where the first checkbox is the task's: submits it (or undoes the submission). */
    private fun toggleAs(user: User, text: String) {
        openAs(user)
        waitFor(hasText(text, substring = true))
        rule.onAllNodes(isToggleable()).onFirst().performClick()
    }

    @Test
    fun k2SubmitUndoReturnAcceptAndReopen() {
        val seed = seed()
        val task = seedTask(seed, "Сверить акты", seed.member)
        toggleAs(seed.member, "Сверить акты")
        // The member's tap moves the task from active to pending_acceptance; the store is polled
        // rather than the screen.
        waitUntil { stored(task).status == "pending_acceptance" }
        // The row stays, checked: a second tap undoes the submission.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        waitUntil { stored(task).status == "active" }
        // The checkbox must be off and enabled again before the next tap, so that tap is not lost
        // while the undo is still being applied.
        waitFor(isToggleable() and isOff() and isEnabled())
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        waitUntil { stored(task).status == "pending_acceptance" }
        // As creator, the author sees the acceptance block; "Вернуть" sends the task back to
        // active.
        openAs(seed.author)
        waitFor(hasText("ПРИЁМКА РЕЗУЛЬТАТА"))
        click("Вернуть")
        waitUntil { stored(task).status == "active" }
        toggleAs(seed.member, "Сверить акты")
        waitUntil { stored(task).status == "pending_acceptance" }
        openAs(seed.author)
        waitFor(hasText("ПРИЁМКА РЕЗУЛЬТАТА"))
        click("Принять")
        waitUntil { stored(task).status == "completed" }
        // A completed task is reopened from its card and must become active again.
        openCard("Сверить акты")
        tapInCard("Вернуть в работу")
        waitUntil { stored(task).status == "active" }
    }

    @Test
    fun k2SubmitAsksForTheTimeWhenTheTeamTracksIt() {
        val seed = seed()
        // With time tracking on, submitting asks for hours before the result is sent.
        standIn.tx { teams.getValue(seed.teamId).timeTracking = true }
        val task = seedTask(seed, "Смонтировать стенд", seed.member)
        toggleAs(seed.member, "Смонтировать стенд")
        field("Часы").performTextReplacement("3")
        click("Отправить результат")
        waitUntil { stored(task).status == "pending_acceptance" }
        // Three hours typed must be stored as 180 minutes, in exactly one time entry for this
        // task.
        assertEquals(180L, standIn.tx { timeEntries.single { it.taskId == task.id }.minutes })
    }

    @Test
    fun k3EditTheTextAndWriteInTheDiscussion() {
        val seed = seed()
        val task = seedTask(seed, "Черновик письма", seed.author)
        openAs(seed.author)
        openCard("Черновик письма")
        // The card shows the full text, which turns into the editor on a tap.
        waitFor(hasText("Черновик письма"))
        rule.onAllNodes(hasText("Черновик письма")).onFirst().performClick()
        field("Текст задачи").performTextReplacement("Письмо поставщику")
        click("Сохранить текст")
        waitUntil { standIn.store.tasks.getValue(task.id).text == "Письмо поставщику" }
        // The discussion line carries the message count, which is zero for a freshly seeded task.
        tapInCard("Обсуждение (0)")
        field("Сообщение").performTextInput("Нужна подпись")
        tapInCard("Отправить")
        waitUntil { standIn.store.messages.any { it.taskId == task.id && it.body == "Нужна подпись" } }
    }

    /**
     * Reads the live stored object by id; callers poll it, so each read sees the latest write.
     */
    private fun stored(task: StoredTask) = standIn.store.tasks.getValue(task.id)

    /**
     * Limits a match to enabled nodes inside a dialog, so a tap never hits the same text on the
     * card behind the dialog.
     */
    private fun inDialog(text: String) = hasText(text) and hasAnyAncestor(isDialog()) and isEnabled()

    private fun tap(matcher: SemanticsMatcher) {
        waitFor(matcher)
        rule.onAllNodes(matcher).onFirst().performClick()
    }

    /** Taps the card's (or form's) line or button [text] once it is enabled again, scrolled into view. */
    private fun tapInCard(text: String) {
        // The enabled filter skips a disabled copy of the same text, and performScrollTo brings
        // lines below the fold into view.
        waitFor(hasText(text) and isEnabled())
        rule.onAllNodes(hasText(text) and isEnabled()).onFirst().performScrollTo().performClick()
    }

    /** Opens the card line's editor and saves [name] as the choice. */
    private fun pick(line: String, name: String) {
        tapInCard(line)
        tap(inDialog(name))
        tap(inDialog("Сохранить"))
        // The editor counts as closed only when no dialog node remains, so the next step starts
        // from the card.
        waitUntil { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun k3CardRolesDueReminderPrivacyAndAssignee() {
        val seed = seed()
        val task = seedTask(seed, "Заказать бумагу", seed.author)
        openAs(seed.author)
        openCard("Заказать бумагу")
        pick("Наблюдатели: ", "Петров")
        // Observers must become exactly the member; the next pick then makes the member the task's
        // acceptor.
        waitUntil { stored(task).observers == listOf(seed.member.id) }
        pick("Принимает: ", "Петров")
        waitUntil { stored(task).approverId == seed.member.id }
        tapInCard("Срок: ")
        click("1 час")
        // Only that a due time exists is checked, not its value.
        waitUntil { stored(task).dueAt != null }
        tapInCard("Напомнить: ")
        click("15 мин")
        // The reminder lands in the author's own plan, keyed by the author's user id.
        waitUntil { stored(task).plans[seed.author.id]?.controlAt != null }
        // A work task turns private (personal, while the author is its assignee) as soon as its access line is opened.
        tapInCard("Доступ: ")
        // The dialog sends the change from its first frame: the test lets Compose run.
        waitUntil { rule.waitForIdle(); stored(task).accessMode == "PERSONAL" }
        // The assignee changes last, once the access mode is already personal.
        pick("Исполнитель: ", "Петров")
        waitUntil { stored(task).assigneeId == seed.member.id }
    }

    @Test
    fun k3AuthorizationRefusedResubmittedApprovedAndAcceptanceHandedOver() {
        val seed = seed()
        val task = seedTask(seed, "Купить ноутбук", seed.member)
        // This second task is put straight into pending_acceptance so its acceptance can be handed
        // over later.
        val done = seedTask(seed, "Сданная смета", seed.member).also { standIn.tx { it.status = "pending_acceptance"; it.submittedAt = now() } }
        openAs(seed.author)
        // The author opens the assignee's list from the name at the top.
        click("Иванов")
        tap(inDialog("Петров"))
        openCard("Купить ноутбук")
        // The author, the one member besides the assignee, is asked to authorize.
        pick("Согласует: ", "Иванов")
        // Choosing an authorizer moves authorizationState to pending.
        waitUntil { stored(task).authorizationState == "pending" }
        tapInCard("Отказать")
        // Refusal is confirmed in a dialog, so the dialog's own button is tapped.
        tap(inDialog("Отказать"))
        waitUntil { stored(task).authorizationState == "rejected" }
        tapInCard("Повторное согласование")
        // Resubmission returns the state to pending; approval then moves it to approved.
        waitUntil { stored(task).authorizationState == "pending" }
        tapInCard("Одобрить")
        waitUntil { stored(task).authorizationState == "approved" }
        // The author, the acceptor of the submitted task, hands its acceptance over.
        openCard("Сданная смета")
        pick("Принимает: ", "Петров")
        waitUntil { stored(done).approverId == seed.member.id }
    }

    @Test
    fun k3CancelARejectedTaskAndEmergencyClose() {
        val seed = seed()
        val rejected = seedTask(seed, "Отклонённая закупка", seed.member)
        // The rejection is written straight into the store, with the author as the only
        // authorizer.
        standIn.tx { rejected.authorizers = listOf(seed.author.id); rejected.authorizationState = "rejected" }
        val broken = seedTask(seed, "Сорванный монтаж", seed.author)
        // The refused task comes back to its author's own list.
        openAs(seed.author)
        openCard("Отклонённая закупка")
        tapInCard("Окончательно отменить")
        // Final cancellation closes the rejected task; emergency completion then records
        // "emergency" as the closing reason.
        waitUntil { stored(rejected).status == "closed" }
        openCard("Сорванный монтаж")
        tapInCard("Аварийное завершение")
        waitUntil { stored(broken).closedReason == "emergency" }
    }

    @Test
    fun k3SaveTheDraftFromTheSheet() {
        val seed = seed()
        val task = seedTask(seed, "Старый черновик", seed.author)
        openAs(seed.author)
        openCard("Старый черновик")
        tapInCard("Изменить черновик")
        field("Текст черновика").performTextReplacement("Новый черновик")
        // The due field takes local date-time text, which is checked in the store unchanged as
        // dueLocal.
        field("Срок (ГГГГ-ММ-ДДTЧЧ:ММ)").performTextReplacement("2027-01-15T10:00")
        click("Сохранить черновик")
        waitUntil { stored(task).let { it.text == "Новый черновик" && it.dueLocal == "2027-01-15T10:00" } }
        // The sheet closes once the command succeeds.
        waitUntil { rule.onAllNodes(hasText("Изменение задачи")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun k4ArchiveCompletedTasksByButtonAndByShake() {
        val seed = seed()
        val task = seedTask(seed, "Закрытая задача", seed.author, closed = true)
        // Robolectric's SensorManager shadow. An accelerometer is added so the app has one to
        // listen to.
        val sensors = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also(sensors::addSensor)
        openAs(seed.author)
        click("Убрать завершённые в архив")
        // Archiving is per user: the author's id joins the task's archivedBy set.
        waitUntil { seed.author.id in standIn.store.tasks.getValue(task.id).archivedBy }
        val shaken = seedTask(seed, "Ещё одна закрытая", seed.author, closed = true)
        // Opening again restarts the activity and reloads the list, which now holds the second
        // closed task.
        openAs(seed.author)
        waitFor(hasText("Убрать завершённые в архив"))
        // Past the listener's 2 s throttle, then a 3 g jolt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(3 * SensorManager.GRAVITY_EARTH, 0f, 0f)).setTimestamp(1).build(),
        )
        waitUntil { seed.author.id in standIn.store.tasks.getValue(shaken.id).archivedBy }
    }

    @Test
    fun k7TabsSectionsAndTheCard() {
        val seed = seed()
        seedTask(seed, "Без срока задача", seed.author)
        // This completed task is already archived by the author, yet the completed tab must still
        // list it.
        seedTask(seed, "Завершённая задача", seed.author, closed = true).archivedBy += seed.author.id
        openAs(seed.author)
        // A task with neither a due date nor a plan falls in the "Без срока" section, whose header
        // is waited for.
        waitFor(hasText("Без срока"))
        openCard("Без срока задача")
        click("Завершённые")
        waitFor(hasText("Завершённая задача", substring = true))
    }

    @Test
    fun k5FindATaskByItsNumberFromTheHomeScreen() {
        val seed = seed()
        val task = seedTask(seed, "Найденная задача", seed.member)
        openAs(seed.author)
        click("Меню")
        click("Сотрудники")
        // Each search opens the field again from its icon and submits the number as text.
        fun search(number: Long) {
            tap(hasContentDescription("Поиск"))
            field("Номер задачи").performTextInput(number.toString())
            click("Найти")
        }
        // A number 1000 past the seeded one is not expected to exist, so the not-found text must
        // show first.
        search(task.number + 1000)
        waitFor(hasText("Задача не найдена", substring = true))
        search(task.number)
        waitFor(hasText("Найденная задача", substring = true))
    }

    @Test
    fun k5OpensATaskLinkTheAppWasStartedWith() {
        val seed = seed()
        val task = seedTask(seed, "Задача по ссылке", seed.member)
        // Only signIn is called here, not openAs: the activity starts with the link as its VIEW
        // data, and no reminder prompt is dismissed.
        signIn(seed.author)
        // Through the app's own start: MainActivity takes the link and its team app finds the task.
        val link = Uri.parse("https://app.taskboard.example/tasks/${task.number}")
        start(Intent(Intent.ACTION_VIEW, link, ApplicationProvider.getApplicationContext(), MainActivity::class.java))
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Задача по ссылке", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun k6TimeReportForAPeriod() {
        val seed = seed()
        // A closed task of the member, seeded with no time entries, so the report line is matched
        // on text and surname only.
        seedTask(seed, "Отчётная задача", seed.member, closed = true)
        openAs(seed.author)
        click("Отчёт")
        click("Показать")
        // The report's line: number, text, assignee, time, closing date.
        waitFor(hasText("Отчётная задача — Петров", substring = true))
    }
}
