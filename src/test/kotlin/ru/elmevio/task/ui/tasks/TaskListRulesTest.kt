/*
 * Checks the pure rules behind the task list and card: which tasks each tab shows, which date
 * section a task falls in, when access is editable, how many header lines show, and how
 * TaskLinkViewModel recognises and holds a task number from a link. Robolectric supplies the
 * Android types, and a fixed UTC clock makes every section result deterministic.
 */
package ru.elmevio.task.ui.tasks

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.elmevio.task.model.Task
import ru.elmevio.task.model.TaskActionRights
import ru.elmevio.task.model.TaskDateSection
import ru.elmevio.task.model.TaskLinkPolicy
import ru.elmevio.task.model.TaskPlan
import ru.elmevio.task.ui.TaskCardUiPolicy
import ru.elmevio.task.ui.TaskContentPolicy
import ru.elmevio.task.ui.TaskLinkViewModel
import ru.elmevio.task.ui.assignedTasksForTab
import ru.elmevio.task.ui.taskSection

/** The rules the task list and card rest on: tabs, date sections, access editing, task links. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TaskListRulesTest {
    /**
     * Every task is created at this moment, and every section is computed from it.
     */
    private val now = Instant.parse("2026-12-16T08:00:00Z")
    private val clock = Clock.fixed(now, ZoneOffset.UTC)

    /**
     * Only assignee, status, own plan and retainedCompleted vary. A completed task also gets
     * completedAt, and a plan becomes myPlan's first date.
     */
    private fun task(id: String, assignee: String = "me", status: String = "active", plan: Instant? = null, retained: Boolean = false) = Task(
        id = id, companyId = "t", creatorId = "boss", assigneeId = assignee, text = id, status = status,
        priority = "normal", createdAt = Date.from(now), completedAt = if (status == "completed") Date.from(now) else null,
        submittedForAcceptanceAt = null, order = 0,
        myPlan = plan?.let { TaskPlan(Date.from(it), null, "", false, 1) },
        retainedCompleted = retained,
    )

    @Test
    fun tabsSplitOpenAndClosedTasksOfTheViewedMember() {
        val tasks = listOf(task("open"), task("done", status = "completed"), task("kept", status = "completed", retained = true), task("other", assignee = "x"))
        // On one's own list, the open tab shows open tasks plus retained completed ones, and the
        // closed tab shows every completed task, retained ones included. Other members' tasks
        // never appear.
        assertEquals(setOf("open", "kept"), assignedTasksForTab(tasks, "me", "me", false).map(Task::id).toSet())
        assertEquals(setOf("done", "kept"), assignedTasksForTab(tasks, "me", "me", true).map(Task::id).toSet())
        // Viewing member "x" as "me" shows only x's open task.
        assertEquals(listOf("other"), assignedTasksForTab(tasks, "x", "me", false).map(Task::id))
        // Another member's completed tab stays empty.
        assertTrue(assignedTasksForTab(tasks, "x", "me", true).isEmpty())
    }

    @Test
    fun sectionsFollowTheOwnPlanOrTheDueDateInTheTeamZone() {
        val tomorrow = now.plusSeconds(86_400)
        // A plan one day in the past still counts as TODAY; one day ahead is TOMORROW, two days
        // UPCOMING, and no plan UNSCHEDULED.
        assertEquals(TaskDateSection.TODAY, taskSection(task("a", plan = now.minusSeconds(86_400)), true, "UTC", clock))
        assertEquals(TaskDateSection.TOMORROW, taskSection(task("b", plan = tomorrow), true, "UTC", clock))
        assertEquals(TaskDateSection.UPCOMING, taskSection(task("c", plan = tomorrow.plusSeconds(86_400)), true, "UTC", clock))
        assertEquals(TaskDateSection.UNSCHEDULED, taskSection(task("d"), true, "UTC", clock))
        // On another member's list the own plan does not count; the due date does.
        assertEquals(TaskDateSection.UNSCHEDULED, taskSection(task("e", plan = tomorrow), false, "UTC", clock))
        assertEquals(TaskDateSection.TOMORROW, taskSection(task("f").copy(dueAt = Date.from(tomorrow)), false, "UTC", clock))
        // A completion section recorded on the task wins.
        assertEquals(TaskDateSection.UPCOMING, taskSection(task("g").copy(completionSection = "UPCOMING"), true, "UTC", clock))
    }

    @Test
    fun accessIsEditableOnlyWithTheRightAndNotWhileBlocked() {
        // Without rights nothing is editable, and the visibility right counts only while the
        // second argument, the block, is false.
        assertFalse(TaskCardUiPolicy.canEditAccess(null, false))
        assertFalse(TaskCardUiPolicy.canEditAccess(TaskActionRights(canChangeVisibility = true), true))
        assertTrue(TaskCardUiPolicy.canEditAccess(TaskActionRights(canChangeVisibility = true), false))
    }

    @Test
    fun anExpandedTaskShowsItsWholeHeader() {
        // A collapsed header is cut to one line; an expanded one uses Int.MAX_VALUE, so there is
        // no limit.
        assertEquals(1, TaskContentPolicy.expansionPresentation(false).headerMaxLines)
        assertEquals(Int.MAX_VALUE, TaskContentPolicy.expansionPresentation(true).headerMaxLines)
    }

    @Test
    fun aProducedTaskLinkIsAcceptedAsAnAppLink() {
        val model = TaskLinkViewModel(ApplicationProvider.getApplicationContext())
        // The URL that TaskLinkPolicy builds for task 42 must be accepted by the view model's own
        // check.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(TaskLinkPolicy.url(42)))
        assertTrue(model.isTaskIntent(link))
        model.capture(link)
        // capture keeps the number as pending until consume is called with it; after that, pending
        // is null.
        assertEquals(42L, model.pending.value)
        model.consume(42)
        assertEquals(null, model.pending.value)
        // The same path on another host is not a task link.
        assertFalse(model.isTaskIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/tasks/42"))))
    }
}
