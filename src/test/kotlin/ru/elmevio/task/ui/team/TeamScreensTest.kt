/*
 * Runs the team screens' jobs from MainActivity against the shared SupabaseStandIn store. The
 * app's own account signs up on SupabaseClientProvider's client. Other accounts get their own
 * clients with in-memory sessions and act directly through SupabaseTeamRepository or
 * SupabaseTaskRepository. Tests tap Compose nodes by text or content description, then read the
 * Store under its lock to confirm the effect. open or admin creates the account, and optionally a
 * team, before launching the activity; After signs out and closes every extra client.
 */
package ru.elmevio.task.ui.team

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import ru.elmevio.task.MainActivity
import ru.elmevio.task.auth.SupabaseClientProvider
import ru.elmevio.task.team.SupabaseTaskRepository
import ru.elmevio.task.team.SupabaseTeamRepository
import ru.elmevio.task.team.TaskWriteAttempt
import ru.elmevio.task.team.TeamMembershipState
import ru.elmevio.task.ui.AccountDeletionUiPolicy
import stubs.supabase.Store
import stubs.supabase.SupabaseStandIn

/** The team screens' jobs (JOBS.md T1-T10), run from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TeamScreensTest {
    /**
     * An empty rule: ActivityScenario or Robolectric launches the activity, and the rule only
     * queries its nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * One store is shared by all tests; each test makes its own random accounts and teams.
     */
    private val standIn = SupabaseStandIn.shared()
    /**
     * Clients built by other, closed after each test.
     */
    private val others = mutableListOf<SupabaseClient>()

    @Before fun log() {
        // Robolectric's log goes to standard output, so the app's logs print alongside a failing
        // test.
        ShadowLog.stream = System.out
    }

    @After fun signOut() {
        runBlocking {
            // A failed sign-out is ignored, so the extra clients are still closed.
            runCatching { SupabaseClientProvider.client.auth.signOut() }
            others.forEach { it.close() }
        }
    }

    /** Signs a new account up on [client] with a complete profile; returns its e-mail. */
    private fun signUp(client: SupabaseClient, surname: String): String = runBlocking {
        // A random UUID keeps every account unique in the shared store.
        val email = "${UUID.randomUUID()}@team.test"
        client.auth.signUpWith(Email) { this.email = email; password = "Secret-123" }
        // Runs on the session that the sign-up just created on this client.
        SupabaseTeamRepository(client).updateMyProfile(surname, "", null)
        email
    }

    /** Another account, acting through its own client. */
    private fun other(surname: String): SupabaseClient = createSupabaseClient(standIn.url, "local-anon-key") {
        // An in-memory session manager and verifier cache keep each client's session apart, so two
        // accounts can be signed in at once.
        install(Auth) { sessionManager = MemorySessionManager(); codeVerifierCache = MemoryCodeVerifierCache() }
        install(Postgrest)
    }.also { others += it; signUp(it, surname) }

    /**
     * The current user's id on a client; the !! fails if the client has no user.
     */
    private val SupabaseClient.id get() = auth.currentUserOrNull()!!.id

    /** The app's own account (signed in, as after a login), then MainActivity started. */
    private fun open(surname: String, team: String? = null): String {
        val email = signUp(SupabaseClientProvider.client, surname)
        // SupabaseTeamRepository with no argument acts for the app's account, which signUp has
        // just signed in.
        team?.let { runBlocking { SupabaseTeamRepository().createTeam(it) } }
        // The activity launches only after the account exists, so it opens signed in.
        ActivityScenario.launch(MainActivity::class.java)
        return email
    }

    /** An admin of a new team in the app, on its first team screen. */
    private fun admin(team: String = "Альфа"): String = open("Админов", team).also { compose.waitShown("Меню") }

    /** A member who joined the app's team through an invitation and was approved; its client. */
    private fun member(surname: String) = other(surname).also {
        runBlocking {
            val me = SupabaseTeamRepository()
            // The app's account creates an invitation, the other client submits a join request
            // with its token, and the app's account approves that request id. Each step needs the
            // previous step's result.
            me.approveJoinRequest(SupabaseTeamRepository(it).submitJoinRequestByInvitation(me.createTeamInvitation().token).requestId)
        }
    }

    private fun ComposeTestRule.waitShown(text: String) = try {
        // Matches by substring or content description and waits up to 30 s. On failure, every
        // root's tree is printed before the AssertionError.
        waitUntil(30_000) { onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { i, _ -> println(onAllNodes(isRoot())[i].printToString()) }
        throw AssertionError("not shown: $text", e)
    }

    private fun ComposeTestRule.node(text: String): SemanticsNodeInteraction =
        onAllNodes((hasText(text, substring = true) or hasContentDescription(text)) and hasClickAction())[0]

    private fun ComposeTestRule.tap(text: String) {
        waitShown(text)
        // The scroll is attempted but may fail when the node has no scrollable parent; the click
        // happens either way, then the rule waits for idle.
        node(text).apply { runCatching { performScrollTo() } }.performClick()
        waitForIdle()
    }

    private fun ComposeTestRule.field(label: String): SemanticsNodeInteraction {
        waitShown(label)
        return onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0]
    }

    private fun menu(item: String) {
        compose.tap("Меню"); compose.tap(item)
    }

    /**
     * Every read holds the store's monitor, so it does not interleave with other code that
     * synchronizes on the store.
     */
    private fun <T> store(read: Store.() -> T): T = synchronized(standIn.store) { standIn.store.read() }

    private fun waitFor(check: Store.() -> Boolean) = compose.waitUntil(30_000) { store(check) }

    /** A reload that lands while a form is open puts the stored values back into its fields, so the input is given again. */
    private fun untilSaved(saved: Store.() -> Boolean, input: () -> Unit) {
        // Up to three rounds: input is skipped once the store shows the value saved, otherwise it
        // is entered and awaited for 10 s. The final assert fails the test if no round saved it.
        repeat(3) {
            if (store(saved)) return
            input()
            runCatching { compose.waitUntil(10_000) { store(saved) } }
        }
        assertTrue(store(saved))
    }

    /** The text of the next share chooser the app started. */
    private fun shared(): String {
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        // Compose is idled on every poll until an activity start is recorded; that start is then
        // taken off the queue.
        compose.waitUntil(30_000) { compose.waitForIdle(); app.peekNextStartedActivity() != null }
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The shared text is the EXTRA_TEXT of the intent wrapped in the chooser's EXTRA_INTENT.
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /**
     * The team created by the user with this e-mail; first throws if there is none.
     */
    private fun Store.teamOf(email: String) = teams.values.first { t -> t.createdBy == users.values.first { it.email == email }.id }

    @Test fun t1CreatesATeamAndRefusesAnEmptyName() {
        open("Новиков")
        compose.tap("Создать команду")
        // The first tap has no name, so the validation message must show before the name is typed.
        compose.tap("Создать")
        compose.waitShown("Введите название команды")
        compose.field("Название команды").performTextInput("Бета")
        compose.tap("Создать")
        waitFor { teams.values.any { it.name == "Бета" } }
        compose.waitShown("Меню")
    }

    @Test fun t2JoinsByInvitationLinkThenApprovedOrRejected() {
        val admin = SupabaseTeamRepository(other("Админова"))
        // Each call creates a new invitation token as the other admin and builds the link from it.
        fun link() = runBlocking { "https://app.invites.example/invite/" + admin.createTeamInvitation().token }
        runBlocking { admin.createTeam("Гамма") }
        val email = signUp(SupabaseClientProvider.client, "Петров")
        // The session is cleared because the app must start signed out and show the link's team
        // before login.
        runBlocking { SupabaseClientProvider.client.auth.signOut() }
        fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        fun decide(approve: Boolean) = runBlocking {
            // Exactly one pending request is expected each time a decision is made.
            val request = (admin.loadCurrentMembershipState() as TeamMembershipState.ActiveMembership).pendingJoinRequests.single().requestId
            if (approve) admin.approveJoinRequest(request) else admin.rejectJoinRequest(request)
        }
        // A link with an unknown token must be refused with a notice.
        val app = Robolectric.buildActivity(MainActivity::class.java, view("https://app.invites.example/invite/bad")).setup()
        compose.waitShown("Приглашение недействительно.")
        compose.tap("Закрыть")
        // Before sign-in the link shows its team; the login through the form sends the request.
        app.newIntent(view(link()))
        compose.waitShown("«Гамма»")
        compose.tap("Перейти ко входу")
        compose.field("Email").performTextInput(email)
        compose.field("Пароль").performTextInput("Secret-123")
        compose.tap("Войти")
        compose.waitShown("ожидает одобрения")
        decide(approve = true)
        compose.waitShown("Меню")
        app.pause().stop().destroy()

        // A second person pastes the link on the no-team screen; the request is rejected, the notice
        // dismissed, and it stays so on the next start.
        signUp(SupabaseClientProvider.client, "Сидоров")
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.tap("Присоединиться по ссылке")
        // The link is put on the system clipboard for the paste button to read.
        ApplicationProvider.getApplicationContext<Application>().getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("link", link()))
        compose.tap("Вставить ссылку-приглашение из буфера")
        compose.waitShown("ожидает одобрения")
        decide(approve = false)
        // The invitation's notice and the team screen's both say so, each with its "ОК".
        compose.waitShown("не одобрена")
        compose.waitShown("отклонена")
        compose.tap("ОК")
        compose.tap("ОК")
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("ОК")).fetchSemanticsNodes().isEmpty() }
        second.pause().stop().destroy()
        // A fresh start must not bring either rejection notice back.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitShown("Вы пока не состоите в команде.")
        assertTrue(compose.onAllNodes(hasText("отклонена", substring = true) or hasText("не одобрена", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test fun t3CreatesSharesRevokesAndRotatesTheInvitationLink() {
        val email = admin()
        menu("Настройки команды")
        compose.tap("Приглашение в команду")
        compose.tap("Создать")
        compose.waitShown("Ссылка действует до")
        val teamId = store { teamOf(email).id }
        // Tokens of this team's invitations whose status() is active.
        fun active() = store { invitations.filter { it.teamId == teamId && it.status() == "active" }.map { it.token } }
        val first = active().single()
        // Creating the link opens a share chooser at once. Its text only has to end with the link,
        // whereas the share button's text must be exactly the link.
        assertTrue(shared().endsWith("https://app.invites.example/invite/$first"))
        compose.tap("Скопировать")
        val clipboard = ApplicationProvider.getApplicationContext<Application>().getSystemService(ClipboardManager::class.java)
        assertEquals("https://app.invites.example/invite/$first", clipboard.primaryClip!!.getItemAt(0).text)
        compose.tap("Поделиться")
        assertEquals("https://app.invites.example/invite/$first", shared())
        compose.tap("Сменить ссылку")
        // Rotation must leave exactly one active token, different from the first.
        compose.waitUntil(30_000) { active().let { it.size == 1 && it.single() != first } }
        assertTrue(shared().endsWith("https://app.invites.example/invite/${active().single()}"))
        compose.tap("Поделиться")
        assertEquals("https://app.invites.example/invite/${active().single()}", shared())
        compose.tap("Удалить")
        waitFor { invitations.none { it.teamId == teamId && it.status() == "active" } }
    }

    @Test fun t4ApprovesAJoinRequestMadeByASecondAccount() {
        val email = admin()
        // Another account asks to join straight through the repositories; the app's admin accepts
        // the request on screen.
        runBlocking { SupabaseTeamRepository(other("Заявкин")).submitJoinRequestByInvitation(SupabaseTeamRepository().createTeamInvitation().token) }
        compose.tap("Принять")
        val teamId = store { teamOf(email).id }
        // Two active members are expected: the admin and the approved applicant.
        waitFor { members.count { it.teamId == teamId && it.isActive } == 2 }
    }

    @Test fun t5GrantsAdminToAMember() {
        val email = admin()
        member("Ролев")
        menu("Настройки команды")
        compose.tap("Управление сотрудниками")
        compose.tap("Ролев")
        // The first switch on the member's screen is taken as the admin toggle; one tap grants the
        // role.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))[0].performClick()
        val teamId = store { teamOf(email).id }
        waitFor { roles.count { it.teamId == teamId && it.role == "admin" } == 2 }
    }

    @Test fun t6RenamesTheTeamButNotToAnEmptyName() {
        val email = admin()
        menu("Настройки команды")
        compose.tap("Общие настройки")
        val name = compose.field("Название команды")
        name.performTextClearance()
        // An emptied name must leave the save button disabled.
        compose.onAllNodes(hasText("Сохранить название"))[0].assertIsNotEnabled()
        untilSaved({ teamOf(email).name == "Гамма" }) {
            name.performTextClearance()
            name.performTextInput("Гамма")
            compose.tap("Сохранить название")
        }
    }

    @Test fun t7SavesTheAccountProfileAndPlanningTimes() {
        val email = admin()
        menu("Настройки аккаунта")
        untilSaved({ profiles.values.first { it.email == email }.let { it.phone == "+79990001122" && it.birthday == "1990-02-01" } }) {
            compose.field("Телефон").apply { performTextClearance(); performTextInput("+79990001122") }
            // Typed as day.month.year; the check above expects the store to hold year-month-day.
            compose.field("Дата рождения").apply { performTextClearance(); performTextInput("01.02.1990") }
            compose.tap("Сохранить профиль")
        }
        compose.waitShown("Профиль сохранён.")
        // An impossible date, typed into the cleared field, is shown as wrong and cannot be saved as no birthday.
        compose.waitUntil(30_000) {
            // Inside the wait loop, the field is cleared and retyped until exactly one field shows
            // an error and the save button is disabled.
            compose.field("Дата рождения").apply { performTextClearance(); performTextInput("31.04.1995") }
            compose.onAllNodes(hasSetTextAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.Error)).fetchSemanticsNodes().size == 1 &&
                compose.onAllNodes(hasText("Сохранить профиль") and isNotEnabled()).fetchSemanticsNodes().size == 1
        }
        // This tap on the disabled save must not change the birthday, which the last assert
        // checks.
        compose.tap("Сохранить профиль")
        compose.waitShown("Утро")
        // The last switch on the page is turned on before the times are saved; the test then
        // expects delegatedPrivate to be set.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).onLast()
            .apply { runCatching { performScrollTo() } }.performClick()
        compose.tap("Сохранить времена")
        waitFor { profiles.values.first { it.email == email }.delegatedPrivate }
        assertEquals("1990-02-01", store { profiles.values.first { it.email == email }.birthday })
    }

    @Test fun t8DeletesAPlainMembersAccountAfterThePhraseButNotTheLastAdmins() {
        val email = admin()
        val other = member("Остающийся")
        menu("Настройки аккаунта")
        // Each attempt opens the deletion dialog, continues, types into the last text field and
        // returns the final deletion button.
        fun confirmWith(typed: String) = compose.run {
            tap("Удалить аккаунт")
            tap("Продолжить")
            onAllNodes(hasSetTextAction()).onLast().performTextInput(typed)
            onAllNodes(hasText("Удалить аккаунт") and hasClickAction()).onLast()
        }
        // A lower-case phrase does not match the confirmation text, so the button stays disabled.
        confirmWith(AccountDeletionUiPolicy.confirmationText.lowercase()).assertIsNotEnabled()
        compose.tap("Отмена")
        confirmWith(AccountDeletionUiPolicy.confirmationText).performClick()
        // As the team's only admin, the app's account must fail to delete itself.
        compose.waitShown("Не удалось удалить аккаунт")
        compose.tap("ОК")
        // Another admin takes over, and the app's user is a plain member.
        runBlocking { SupabaseTeamRepository().grantAdmin(other.id); SupabaseTeamRepository(other).revokeAdmin(SupabaseClientProvider.client.id) }
        confirmWith(AccountDeletionUiPolicy.confirmationText).performClick()
        compose.waitShown("Аккаунт удалён.")
        // The deleted account's profile stays in the store with deletedAt set.
        assertNotNull(store { profiles.values.first { it.email == email }.deletedAt })
    }

    @Test fun t9ListsMembersOpensTheirTasksAndHelp() {
        admin()
        member("Участников")
        menu("Сотрудники")
        compose.tap("Участников")
        // The list's title disappearing while the member's name shows means the member's tasks are
        // open.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Сотрудники")).fetchSemanticsNodes().isEmpty() }
        compose.waitShown("Участников")
        menu("Помощь")
        compose.tap("Приглашение")
        compose.waitShown("Администратор создаёт ссылку-приглашение")
    }

    @Test fun t10AnotherMembersTaskAppearsWithNoTap() {
        val email = admin()
        val other = member("Поручающий")
        // The payload of create_with_members: a task for the app's account, with plan choice
        // TODAY.
        val task = buildJsonObject { put("target_assignee_id", SupabaseClientProvider.client.id); put("task_text", "Задача от коллеги"); put("plan_choice", "TODAY") }
        // Each attempt gets a new random id and is made by the other member in the admin's team.
        val attempt = TaskWriteAttempt(UUID.randomUUID().toString(), other.id, store { teamOf(email).id }, null, null, "create_with_members", task)
        runBlocking { SupabaseTaskRepository(other).executeWrite(attempt) }
        // The task must appear without any tap, so the screen picks up the other client's write by
        // itself.
        compose.waitShown("Задача от коллеги")
    }
}
