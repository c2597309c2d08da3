package ru.elmevio.task.ui.team

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elmevio.task.MainActivity
import ru.elmevio.task.auth.SupabaseClientProvider
import ru.elmevio.task.ui.AccountDeletionUiPolicy
import stubs.supabase.SupabaseStandIn

/** The team screens' jobs (JOBS.md T1, T3-T9), run from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TeamScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    companion object {
        private lateinit var standIn: SupabaseStandIn

        @BeforeClass @JvmStatic fun startStandIn() {
            standIn = SupabaseStandIn.shared()
        }
    }

    private val password = "secret-123"

    /** An account made the way the app makes one: sign-up, then the profile's surname. */
    private fun account(surname: String): Pair<String, SupabaseClient> {
        val email = "${UUID.randomUUID()}@example.org"
        val client = createSupabaseClient(standIn.url, "anon") {
            install(Auth) { sessionManager = MemorySessionManager(); autoLoadFromStorage = false; alwaysAutoRefresh = false }
            install(Postgrest)
        }
        runBlocking {
            client.auth.signUpWith(Email) { this.email = email; this.password = this@TeamScreensTest.password }
            client.postgrest.rpc("update_my_profile", buildJsonObject {
                put("new_surname", surname); put("new_phone", ""); put("new_birthday", JsonNull)
            })
        }
        return email to client
    }

    private fun SupabaseClient.rpc(name: String, body: Map<String, String> = emptyMap()) = runBlocking {
        postgrest.rpc(name, buildJsonObject { body.forEach { (k, v) -> put(k, v) } }).decodeAs<kotlinx.serialization.json.JsonObject>()
    }

    /** Signs the app in as [email] and starts it. */
    private fun open(email: String) {
        runBlocking { SupabaseClientProvider.client.auth.signInWith(Email) { this.email = email; this.password = this@TeamScreensTest.password } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** An admin with a team, signed in, on the app's first team screen. */
    private fun admin(team: String = "Альфа"): Pair<String, SupabaseClient> {
        val (email, client) = account("Админов")
        client.rpc("create_team", mapOf("team_name" to team))
        open(email)
        compose.waitShown("Меню")
        return email to client
    }

    @After fun close() {
        scenario?.close()
        runBlocking { runCatching { SupabaseClientProvider.client.auth.signOut() } }
    }

    private fun ComposeTestRule.waitShown(text: String, timeout: Long = 15_000) = waitUntil(timeout) {
        onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun ComposeTestRule.node(text: String): SemanticsNodeInteraction =
        onAllNodes(hasText(text, substring = true) or hasContentDescription(text))[0]

    private fun ComposeTestRule.tap(text: String) {
        waitShown(text); node(text).performScrollTo().performClick(); waitForIdle()
    }

    private fun ComposeTestRule.field(label: String): SemanticsNodeInteraction {
        waitShown(label)
        return onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0]
    }

    private fun menu(item: String) {
        compose.tap("Меню"); compose.tap(item)
    }

    private fun waitFor(check: () -> Boolean) = compose.waitUntil(15_000) { check() }

    private fun team(adminEmail: String) = synchronized(standIn.store) {
        val uid = standIn.store.users.values.first { it.email == adminEmail }.id
        standIn.store.teams.values.first { it.createdBy == uid }
    }

    @Test fun t1CreatesATeamAndRefusesAnEmptyName() {
        val (email, _) = account("Новиков")
        open(email)
        compose.tap("Создать команду")
        compose.tap("Создать")
        compose.waitShown("Введите название команды")
        compose.field("Название команды").performTextInput("Бета")
        compose.tap("Создать")
        waitFor { synchronized(standIn.store) { standIn.store.teams.values.any { it.name == "Бета" } } }
        compose.waitShown("Меню")
    }

    @Test fun t3CreatesAndRevokesTheInvitationLink() {
        val (email, _) = admin()
        menu("Настройки команды")
        compose.tap("Приглашение в команду")
        compose.tap("Создать")
        compose.waitShown("Ссылка действует до")
        val teamId = team(email).id
        waitFor { synchronized(standIn.store) { standIn.store.invitations.any { it.teamId == teamId && it.status() == "active" } } }
        compose.tap("Удалить")
        waitFor { synchronized(standIn.store) { standIn.store.invitations.none { it.teamId == teamId && it.status() == "active" } } }
    }

    @Test fun t4ApprovesAJoinRequestMadeByASecondAccount() {
        val (email, adminClient) = admin()
        val token = adminClient.rpc("create_team_invitation")["token"]!!.jsonPrimitive.content
        val (_, member) = account("Заявкин")
        member.rpc("submit_join_request_by_invitation", mapOf("invite_token" to token))
        compose.tap("Принять")
        val teamId = team(email).id
        waitFor { synchronized(standIn.store) { standIn.store.members.count { it.teamId == teamId && it.isActive } == 2 } }
    }

    @Test fun t5GrantsAdminToAMember() {
        val (email, adminClient) = admin()
        val token = adminClient.rpc("create_team_invitation")["token"]!!.jsonPrimitive.content
        val (_, member) = account("Ролев")
        member.rpc("submit_join_request_by_invitation", mapOf("invite_token" to token))
        compose.tap("Принять")
        compose.waitShown("Ролев")
        menu("Настройки команды")
        compose.tap("Управление сотрудниками")
        compose.tap("Ролев")
        compose.onAllNodes(hasText("Администратор") and hasClickAction())
        compose.tap("Администратор")
        val teamId = team(email).id
        waitFor { synchronized(standIn.store) { standIn.store.roles.count { it.teamId == teamId && it.role == "admin" } == 2 } }
    }

    @Test fun t6RenamesTheTeamButNotToAnEmptyName() {
        val (email, _) = admin()
        menu("Настройки команды")
        compose.tap("Общие настройки")
        val name = compose.field("Название команды")
        name.performTextClearance()
        compose.node("Сохранить название").assertIsNotEnabled()
        name.performTextInput("Гамма")
        compose.tap("Сохранить название")
        waitFor { team(email).name == "Гамма" }
    }

    @Test fun t7SavesTheAccountProfile() {
        val (email, _) = admin()
        menu("Настройки аккаунта")
        compose.field("Телефон").performTextInput("+79990001122")
        compose.field("Дата рождения").performTextInput("01.02.1990")
        compose.tap("Сохранить профиль")
        waitFor {
            synchronized(standIn.store) {
                standIn.store.profiles.values.first { it.email == email }.let { it.phone == "+79990001122" && it.birthday == "1990-02-01" }
            }
        }
    }

    @Test fun t8RefusesToDeleteTheLastAdminAfterThePhrase() {
        admin()
        menu("Настройки аккаунта")
        compose.tap("Удалить аккаунт")
        compose.tap("Продолжить")
        val phrase = compose.onAllNodes(hasSetTextAction())[0]
        phrase.performTextInput("удалить")
        compose.onAllNodes(hasText("Удалить аккаунт") and hasClickAction()).fetchSemanticsNodes().let { assertTrue(it.isNotEmpty()) }
        phrase.performTextClearance()
        phrase.performTextInput(AccountDeletionUiPolicy.confirmationText)
        compose.onAllNodes(hasText("Удалить аккаунт") and hasClickAction())[1].performClick()
        compose.waitShown("Не удалось удалить аккаунт")
    }

    @Test fun t9ListsMembersOpensTheirTasksAndHelp() {
        admin()
        menu("Сотрудники")
        compose.waitShown("Сотрудники")
        compose.tap("Админов")
        compose.waitShown("Меню")
        menu("Помощь")
        compose.tap("Приглашение")
        compose.waitShown("Администратор создаёт ссылку-приглашение")
    }

    @Test fun accountDeletionPhraseMustMatchExactly() {
        assertTrue(AccountDeletionUiPolicy.isConfirmationValid(AccountDeletionUiPolicy.confirmationText))
        assertEquals(false, AccountDeletionUiPolicy.isConfirmationValid(" " + AccountDeletionUiPolicy.confirmationText))
        assertEquals(false, AccountDeletionUiPolicy.isConfirmationValid(AccountDeletionUiPolicy.confirmationText.lowercase()))
    }
}
