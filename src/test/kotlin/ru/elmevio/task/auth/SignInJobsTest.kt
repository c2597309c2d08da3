package ru.elmevio.task.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import ru.elmevio.task.MainActivity
import ru.elmevio.task.NoCredentialProvider
import ru.elmevio.task.notifications.NotificationRuntime
import stubs.supabase.SupabaseStandIn

/** The sign-in jobs (S1, A1-A8) from MainActivity against the Supabase stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoCredentialProvider::class], qualifiers = "w411dp-h891dp")
class SignInJobsTest {
    private val standIn get() = SupabaseStandIn.shared()
    private val auth get() = SupabaseClientProvider.client.auth
    /**
     * Held so that close and the next start can tear down the activity launched before; null until
     * a test starts one.
     */
    private var activity: ActivityController<MainActivity>? = null

    /**
     * The empty rule launches no activity of its own; it only finds the Compose content of the
     * activities that start creates.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun signedOut() {
        runBlocking { auth.clearSession() }
        // With confirmation off, signing up yields a session at once, which a1 and account rely
        // on; a2 turns it on for itself.
        standIn.confirmEmail = false
        // commit, unlike apply, writes before returning, so the next activity reads the cleared
        // preferences.
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("supabase_auth_markers", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @After
    fun close() {
        // activity is left set here; a4 sets it to null after closing by hand so that its next
        // start does not tear the same controller down again.
        activity?.pause()?.stop()?.destroy()
    }

    @Test
    fun s1StartShowsTheLoginForm() {
        start()
        see("Вход")
        see("Регистрация")
    }

    @Test
    fun a1RegisterSignsInAtOnce() {
        start()
        compose.onNodeWithText("Регистрация").performClick()
        // With every field empty, the email check fails before anything else.
        compose.onNodeWithText("Зарегистрироваться").performClick()
        see("Введите корректный email.")
        type("Email", newEmail("a1"))
        type("Пароль", "short")
        type("Повторите пароль", "short")
        compose.onNodeWithText("Зарегистрироваться").performClick()
        see("Пароль должен содержать не менее 8 символов.")
        // type appends, so both fields now hold "shortword", 9 characters, which passes the
        // 8-character minimum that "short" failed.
        type("Пароль", "word")
        type("Повторите пароль", "word")
        compose.onNodeWithText("Зарегистрироваться").performClick()
        // Without a profile filled in, the newly signed-in user lands on the profile screen.
        see("Профиль")
    }

    @Test
    fun a2ConfirmationLinkConfirmsTheAddress() {
        // With confirmation on, sign-up sends a link instead of signing in.
        standIn.confirmEmail = true
        val email = newEmail("a2")
        start()
        compose.onNodeWithText("Регистрация").performClick()
        type("Email", email)
        type("Пароль", PASSWORD)
        type("Повторите пароль", PASSWORD)
        compose.onNodeWithText("Зарегистрироваться").performClick()
        see("Проверьте почту")
        see(email, substring = true)
        restart(standIn.lastLink(email, "confirmation")!!)
        see("Email подтверждён. Войдите по email и паролю. Исходное приглашение сохранено.")
        compose.onNodeWithText("Понятно").performClick()
        // Only the password is typed next, so the login form must already hold the confirmed
        // address.
        see("Если e-mail уже подтверждён, войдите в аккаунт.")
        type("Пароль", PASSWORD)
        compose.onNodeWithText("Войти").performClick()
        see("Профиль")
    }

    @Test
    fun a3LoginWithMistakesThenRightPassword() {
        val email = newEmail("a3")
        account(email)
        start()
        compose.onNodeWithText("Войти").performClick()
        // Each click meets the next check in turn: the address, then the missing password, then
        // the server's wrong-credentials answer.
        see("Введите корректный email.")
        type("Email", email)
        compose.onNodeWithText("Войти").performClick()
        see("Введите пароль.")
        type("Пароль", "wrong-password")
        compose.onNodeWithText("Войти").performClick()
        see("Неверный email или пароль.")
        // Replaced rather than typed, since typing would append to "wrong-password".
        compose.onNodeWithText("Пароль").performTextReplacement(PASSWORD)
        compose.onNodeWithText("Войти").performClick()
        see(SIGNED_IN)
    }

    @Test
    fun a4StoredSessionIsRestoredAndASessionErrorRetried() {
        // keepSession leaves the session in the client, so the first start restores it without
        // showing the login form.
        account(newEmail("a4"), keepSession = true)
        start()
        see(SIGNED_IN)
        close()
        // Cleared so that start's own close does not destroy this controller a second time.
        activity = null
        standIn.stop()
        try {
            start()
            see("Не удалось войти")
            see("Нет соединения с сервером. Проверьте интернет.")
        } finally {
            // Restarted on the same port even if the checks fail, so the client's URL stays valid
            // for the retry and for the tests that follow.
            standIn.start(standIn.port)
        }
        compose.onNodeWithText("Повторить").performClick()
        see(SIGNED_IN)
    }

    @Test
    fun a5RecoveryLinkLeadsToANewPassword() {
        val email = newEmail("a5")
        account(email)
        start()
        compose.onNodeWithText("Забыли пароль?").performClick()
        compose.onNodeWithText("Отправить ссылку").performClick()
        see("Введите корректный email.")
        type("Email", email)
        compose.onNodeWithText("Отправить ссылку").performClick()
        see("Ссылка для восстановления пароля отправлена. Откройте её на этом устройстве.")
        // A recovery-code link opens the new-password form.
        restart(standIn.lastLink(email, "recovery-code")!!)
        see("Новый пароль")
        type("Пароль", "new")
        type("Повторите пароль", "new")
        compose.onNodeWithText("Сохранить пароль").performClick()
        see("Пароль должен содержать не менее 8 символов.")
        // Appended to "new", both fields hold "newpassword2", 12 characters.
        type("Пароль", "password2")
        type("Повторите пароль", "password2")
        compose.onNodeWithText("Сохранить пароль").performClick()
        see(SIGNED_IN)
        // A plain relaunch still lands signed in, so the session set after the reset outlives the
        // activity.
        start()
        see(SIGNED_IN)
        runBlocking {
            auth.clearSession()
            // Succeeds only if the server now stores "newpassword2"; any other password makes
            // signInWith throw and fail the test.
            auth.signInWith(Email) { this.email = email; password = "newpassword2" }
        }
    }

    @Test
    fun a6ProfileIsCompletedAndKept() {
        // surname = null skips the profile RPC, so the restored user has an incomplete profile and
        // the app opens on it.
        account(newEmail("a6"), surname = null, keepSession = true)
        start()
        see("Профиль")
        compose.onNodeWithText("Сохранить профиль").performClick()
        see("Введите фамилию.")
        type("Фамилия", "Петрова")
        type("Телефон", "+7 900 000-00-00")
        // February 30 does not exist, so the date is refused even though it has the right shape.
        type("Дата рождения (ГГГГ-ММ-ДД)", "1990-02-30")
        compose.onNodeWithText("Сохранить профиль").performClick()
        see("Укажите дату в формате ГГГГ-ММ-ДД.")
        // performTextReplacement swaps the whole value; the field is found by the text it now
        // shows.
        compose.onNodeWithText("1990-02-30").performTextReplacement("1990-02-28")
        compose.onNodeWithText("Сохранить профиль").performClick()
        see(SIGNED_IN)
        // The profile stays with the signed-in state: the reminders are bound to its user.
        val reminders = NotificationRuntime.get(ApplicationProvider.getApplicationContext())
        compose.waitUntil(TIMEOUT) { reminders.state.value.owner == auth.currentUserOrNull()?.id }
    }

    @Test
    fun a7LogoutUnbindsRemindersAndEndsTheSession() {
        account(newEmail("a7"), keepSession = true)
        val reminders = NotificationRuntime.get(ApplicationProvider.getApplicationContext())
        start()
        see(SIGNED_IN)
        compose.waitUntil(TIMEOUT) { reminders.state.value.owner == auth.currentUserOrNull()?.id }
        compose.onNodeWithText("Выйти").performClick()
        see("Вы вышли из аккаунта.")
        // By the time the logout message shows, the runtime's owner is already empty, so it is
        // checked at once without waiting.
        assertEquals("", reminders.state.value.owner)
        assertNull(auth.currentSessionOrNull())
    }

    @Test
    fun a8NoSavedPasswordOnThisHost() {
        start()
        // The NoCredentialProvider shadow answers with no credential, so the app reports that none
        // was found.
        compose.onNodeWithText("Использовать сохранённый пароль").performClick()
        see("Сохранённый пароль не найден.")
    }

    @Test
    fun authLinksThatCannotSignIn() {
        // Each start closes the previous activity first. An empty token_hash is refused outright,
        // a callback link with a code is explained as not signing in, and an unknown token_hash
        // fails to confirm.
        start("https://auth.tasks.example/auth/confirm?type=email&token_hash=")
        see("Ссылка подтверждения недействительна.")
        start("https://auth.tasks.example/auth/callback?code=abc")
        see("Эта ссылка не выполняет автоматический вход", substring = true)
        start("https://auth.tasks.example/auth/confirm?type=email&token_hash=unknown")
        see("Не удалось подтвердить email", substring = true)
    }

    private fun start(link: String? = null) {
        // Only one activity is live at a time: any earlier one is destroyed first.
        close()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // setClass sends the VIEW intent straight to MainActivity, so no intent filter has to
        // match the link.
        val intent = if (link == null) Intent(context, MainActivity::class.java)
        else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(context, MainActivity::class.java)
        // setup() takes the activity through create, start and resume to a visible layout.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Returns once no "Загрузка…" node remains, not when a given screen appears; callers
        // follow with see.
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText("Загрузка…").fetchSemanticsNodes().isEmpty() }
    }

    private fun restart(link: String) = start(link)

    private fun see(text: String, substring: Boolean = false) {
        // waitUntil throws after TIMEOUT if no node ever shows the text; substring lets a label
        // match part of a longer message.
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun type(field: String, text: String) {
        // performTextInput adds to whatever the field already holds; tests use
        // performTextReplacement when the old text must go.
        compose.onNodeWithText(field).performTextInput(text)
    }

    private fun newEmail(tag: String) = "$tag-${System.nanoTime()}@example.com"

    /** An account made beforehand through the same client, with a complete profile unless told. */
    private fun account(email: String, surname: String? = "Иванов", keepSession: Boolean = false) = runBlocking {
        // With confirmation off, sign-up also signs the client in, so the RPC below runs as the
        // new user.
        auth.signUpWith(Email) { this.email = email; password = PASSWORD }
        if (surname != null) {
            SupabaseClientProvider.client.postgrest.rpc("update_my_profile", buildJsonObject {
                put("new_surname", surname)
                // The phone is sent empty and the birthday as JSON null; only the surname is
                // filled.
                put("new_phone", "")
                put("new_birthday", null as String?)
            })
        }
        // Without keepSession the client is signed out again, so start shows the login form.
        if (!keepSession) auth.clearSession()
    }

    companion object {
        /** Before any app class reads BuildConfig, the stand-in gives it its URL. */
        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            SupabaseStandIn.shared()
        }

        private const val PASSWORD = "password1"
        /** The team app a signed-in user without a team sees. */
        private const val SIGNED_IN = "Вы пока не состоите в команде."
        /**
         * 30 seconds, in milliseconds, for every wait in this class.
         */
        private const val TIMEOUT = 30_000L
    }
}
