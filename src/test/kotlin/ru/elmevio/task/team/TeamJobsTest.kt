package ru.elmevio.task.team

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.elmevio.task.auth.SupabaseClientProvider
import ru.elmevio.task.invitation.InvitationFlowState
import ru.elmevio.task.invitation.InvitationViewModel
import ru.elmevio.task.team.TeamMembershipState.ActiveMembership
import stubs.supabase.SupabaseStandIn

/**
 * The team jobs through TeamBootstrapViewModel / InvitationViewModel against the stand-in. "Me" is the
 * app's own client (SupabaseClientProvider); the other party acts through a second client.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TeamJobsTest {
    private val standIn = SupabaseStandIn.shared()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var store = ViewModelStore()
    private val others = mutableListOf<SupabaseClient>()
    private val me = SupabaseTeamRepository()

    @After
    fun tearDown() {
        store.clear()
        runBlocking {
            SupabaseClientProvider.client.auth.signOut()
            others.forEach { it.close() }
        }
    }

    private inline fun <reified T : ViewModel> vm(): T =
        ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[T::class.java]

    /** Signs a new account up on [client] with a complete profile; returns its id. */
    private fun signUp(client: SupabaseClient, surname: String): String = runBlocking {
        client.auth.signUpWith(Email) { email = "${UUID.randomUUID()}@team.test"; password = "Secret-123" }
        SupabaseTeamRepository(client).updateMyProfile(surname, "", null)
        client.auth.currentUserOrNull()!!.id
    }

    private fun other(surname: String): Pair<SupabaseTeamRepository, String> {
        val client = createSupabaseClient(standIn.url, "local-anon-key") {
            install(Auth) { sessionManager = MemorySessionManager(); codeVerifierCache = MemoryCodeVerifierCache() }
            install(Postgrest)
        }.also { others += it }
        return SupabaseTeamRepository(client) to signUp(client, surname)
    }

    /** An admin (other client) with a team and a fresh invitation token. */
    private fun otherTeam(name: String): Pair<SupabaseTeamRepository, String> = other("Админова").let { (admin, _) ->
        runBlocking { admin.createTeam(name); admin to admin.createTeamInvitation().token }
    }

    /** Runs the main looper (and its clock) until [get] gives a value. */
    private fun <T> await(get: () -> T?): T {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun TeamBootstrapViewModel.active() = await { state.value.membership as? ActiveMembership }

    @Test
    fun t2JoinByInvitationLinkPendingThenApproved() {
        val (admin, token) = otherTeam("Гамма")
        val invitation = vm<InvitationViewModel>()
        invitation.captureInvitationUrl("https://app.invites.example/invite/$token")
        val preview = await { invitation.state.value as? InvitationFlowState.AuthenticationRequired }
        assertEquals("Гамма", preview.preview.teamName)

        val uid = signUp(SupabaseClientProvider.client, "Петров")
        invitation.updateAuthContext(authenticated = true, profileComplete = true, userId = uid)
        val waiting = await { invitation.state.value as? InvitationFlowState.Waiting }
        val team = vm<TeamBootstrapViewModel>().apply { onForeground() }
        await { team.state.value.membership as? TeamMembershipState.PendingApproval }

        runBlocking { admin.approveJoinRequest(waiting.requestId) }
        assertEquals("Гамма", team.active().team.name)
        assertEquals(SupabaseTeamScreen.TASKS, team.state.value.screen)
        invitation.onReturnFromBackground()
        await { invitation.state.value.takeIf { it == InvitationFlowState.Completed } }
    }

    @Test
    fun rejectionIsShownThenStaysDismissed() {
        val (admin, token) = otherTeam("Дзета")
        signUp(SupabaseClientProvider.client, "Сидоров")
        val request = runBlocking { me.submitJoinRequestByInvitation(token) }
        runBlocking { admin.rejectJoinRequest(request.requestId) }
        val vm = vm<TeamBootstrapViewModel>().apply { onForeground() }
        assertEquals("Дзета", await { vm.state.value.membership as? TeamMembershipState.Rejected }.teamName)
        vm.acknowledgeRejectedRequest()
        store.clear()
        store = ViewModelStore()
        val again = vm<TeamBootstrapViewModel>().apply { refresh() }
        await { again.state.value.membership.takeIf { it == TeamMembershipState.NoAccessibleMembership } }
    }
}
