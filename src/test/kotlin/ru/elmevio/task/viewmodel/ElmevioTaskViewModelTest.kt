/*
 * Drives ElmevioTaskViewModel through Robolectric against the in-memory Firebase stubs and checks
 * the screen, lists and messages in its uiState after each user action. The stubs deliver
 * snapshots on the main looper, so every action that waits on Firestore is wrapped in idle, which
 * drains that looper before state is read. The helpers run in the order a user would: register
 * leaves the new user signed in, login signs out first, createTeam needs a signed-in user without
 * a team, and createTask opens the assignee's task list before typing. Each registration uses an
 * e-mail made unique by System.nanoTime, so the process-wide account map never reports it as
 * taken.
 */
package ru.elmevio.task.viewmodel

import android.app.Application
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.elmevio.task.model.VersionCheckStatus

// F1: the older Firebase path (ElmevioTaskViewModel -> FirebaseRepository) against the Firebase stand-ins.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ElmevioTaskViewModelTest {
    /**
     * FirebaseAuth is one instance for the whole process, so without this a user signed in earlier
     * would be picked up as a restored session.
     */
    @Before
    fun signedOut() = FirebaseAuth.getInstance().signOut()

    /**
     * Lazy so that signedOut runs before the view model starts; the idle lets its start-up
     * snapshots arrive before a test acts.
     */
    private val vm by lazy { idle(ElmevioTaskViewModel()) }
    private val state get() = vm.uiState.value

    /**
     * The argument is evaluated first and returned unchanged, so idle(vm.login()) runs the call
     * and then all queued main-looper work.
     */
    private fun <T> idle(value: T): T = value.also { shadowOf(Looper.getMainLooper()).idle() }

    private fun register(surname: String): String {
        val email = "user${System.nanoTime()}@example.com"
        vm.showRegistration()
        vm.updateSurname(surname)
        vm.updateEmail(email)
        vm.updatePassword("secret1")
        idle(vm.register())
        return email
    }

    private fun login(email: String) {
        idle(vm.logout())
        vm.updateEmail(email)
        vm.updatePassword("secret1")
        idle(vm.login())
    }

    private fun createTeam(): String {
        vm.showCreateCompany()
        vm.updateCompanyName("Склад")
        idle(vm.createCompany())
        return state.company!!.id
    }

    private fun createTask(assigneeId: String, text: String) {
        idle(vm.showUserTasks(assigneeId))
        vm.updateNewTaskText(text)
        idle(vm.createTask())
    }

    @Test
    fun registersLogsInCreatesTeamAndTask() {
        assertEquals(AppScreen.LOGIN, state.screen)
        val email = register("Иванов")
        assertEquals(AppScreen.COMPANY_CHOICE, state.screen)

        login(email)
        assertEquals(AppScreen.COMPANY_CHOICE, state.screen)

        createTeam()
        assertEquals(AppScreen.USERS, state.screen)
        assertEquals(listOf("Иванов"), state.users.map { it.surname })
        assertEquals(true, state.isCurrentUserAdmin)

        // Expects the text trimmed and capitalized, "  купить ленту " becoming "Купить ленту", in
        // a task that starts as active.
        createTask(state.currentUserId, "  купить ленту ")
        assertEquals("Задача создана", state.actionFeedback?.message)
        assertEquals(listOf("Купить ленту" to "active"), state.tasks.map { it.text to it.status })
    }

    // A member joins by team ID and is approved; tasks wait for acceptance newest submission first;
    // a request whose document names another user is not rejected.
    @Test
    fun joinApprovalAndAcceptanceOrder() {
        val adminEmail = register("Петров")
        val teamId = createTeam()
        idle(vm.logout())
        val memberEmail = register("Сидоров")
        vm.showJoinCompany()
        vm.updateOrganizationId(teamId)
        idle(vm.submitJoinRequest())
        assertEquals(AppScreen.USER_PROFILE to "Заявка отправлена", state.screen to state.noticeMessage)

        login(adminEmail)
        val memberId = state.joinRequests.single { it.surname == "Сидоров" }.userId
        idle(vm.approveJoinRequest(memberId))
        assertEquals(listOf("Петров", "Сидоров"), state.users.map { it.surname })
        createTask(memberId, "Первая")
        createTask(memberId, "Вторая")

        login(memberEmail)
        idle(vm.showUserTasks(memberId))
        val (first, second) = state.tasks
        // Submitting in reverse of the listed order makes the order asserted below depend on
        // submission time rather than on list position.
        idle(vm.advanceTask(second.id))
        idle(vm.advanceTask(first.id))

        login(adminEmail)
        assertEquals(listOf("Первая", "Вторая"), state.pendingAcceptanceTasks.map { it.text })

        // Written straight to the store, bypassing the view model: a pending request whose
        // document id, ghost, differs from the userId it names.
        idle(
            FirebaseFirestore.getInstance().collection("joinRequests").document("ghost").set(
                mapOf("userId" to memberId, "companyId" to teamId, "status" to "pending", "createdAt" to FieldValue.serverTimestamp()),
            ),
        )
        idle(vm.rejectJoinRequest("ghost"))
        assertEquals("Заявка уже обработана.", state.errorMessage)
    }

    // A logout while the restored session's profile is still loading stays signed out.
    @Test
    fun logoutDuringSessionRestoreStaysOnLogin() {
        register("Кузнецов")
        createTeam()
        val restarted = ElmevioTaskViewModel()
        val looper = shadowOf(Looper.getMainLooper())
        // The version snapshot starts the restore; the profile's answer is still queued.
        while (restarted.uiState.value.versionCheck.status == VersionCheckStatus.CHECKING) looper.runOneTask()
        restarted.logout()
        idle(restarted)
        assertEquals(AppScreen.LOGIN, restarted.uiState.value.screen)
    }

    @Test
    fun brokenCompanyDocumentIsReportedAsSuch() {
        register("Смирнов")
        val firestore = FirebaseFirestore.getInstance()
        firestore.collection("companies").document("broken").set(mapOf("status" to "active"))
        // register left this user signed in, so currentUser is set; the profile now points at a
        // company that holds only a status field.
        firestore.collection("users").document(FirebaseAuth.getInstance().currentUser!!.uid).update("companyId", "broken")

        val restarted = idle(ElmevioTaskViewModel())
        assertEquals(AppScreen.LOADING, restarted.uiState.value.screen)
        assertEquals("Не удалось загрузить данные команды.", restarted.uiState.value.errorMessage)
    }
}
