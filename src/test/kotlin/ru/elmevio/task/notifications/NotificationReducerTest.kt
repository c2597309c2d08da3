/*
 * Exercises NotificationReducer as plain functions on state values, with no Android runtime. Each
 * test builds a state by syncing items into a snapshot owned by "u1" under binding "b1", then
 * passes it through fire, move, success or conflict and inspects what comes back. Times are
 * written as local wall-clock strings and turned into epoch milliseconds in Europe/Moscow by at,
 * so the night and tomorrow rules are judged in that zone.
 */
package ru.elmevio.task.notifications

import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

// The rules the reminder jobs rest on: firing, repeats out of the night, snooze targets, moves and their receipts.
class NotificationReducerTest {
    private val zone = "Europe/Moscow"
    private fun at(local: String) = LocalDateTime.parse(local).atZone(ZoneId.of(zone)).toInstant().toEpochMilli()
    /**
     * The defaults give a plannable, completable personal reminder for task t1, due at 10:00, at
     * task version 3.
     */
    private fun item(generation: String, kind: String = "personal", due: Long = at("2030-05-06T10:00"), subject: String = "t1") =
        NotificationItem(generation, subject, "team", kind, due, taskVersion = 3, text = "Позвонить", canPlan = true, canComplete = true)
    private fun owned(vararg items: NotificationItem) = NotificationReducer.sync(NotificationSnapshot("u1", "b1"), items.toList())

    @Test
    fun dueItemFiresOnceIntoThePanelAndNotBeforeItsTime() {
        val state = owned(item("g1"), item("g2", due = at("2030-05-06T12:00"), subject = "t2"))
        // At 10:05 only g1, due 10:00, is due; g2 waits for 12:00.
        val (fired, emissions) = NotificationReducer.fire(state, at("2030-05-06T10:05"))
        assertEquals(listOf("g1"), emissions.map { it.item.generation })
        assertTrue(emissions.single().sound && emissions.single().openPanel)
        assertEquals(listOf("g1"), fired.panel)
        // A plannable personal reminder that fired is not fired again by the reducer; its repeat (an hour on) is
        // the next alarm, when the runtime moves it on the server.
        assertTrue(NotificationReducer.fire(fired, at("2030-05-06T11:30")).second.none { it.item.generation == "g1" })
        // The repeat is counted from the firing at 10:05, not from the 10:00 due time: 10:05 + 1 h
        // = 11:05.
        assertEquals(at("2030-05-06T11:05"), NotificationReducer.nextAt(fired, at("2030-05-06T10:06")))
    }

    @Test
    fun personalReminderIsHiddenWhileARequestForItsTaskExists() {
        // Both items default to subject t1, so the acceptance request hides the personal reminder
        // for the same task.
        val state = owned(item("g1"), item("r1", kind = "acceptance"))
        assertEquals(listOf("r1"), NotificationReducer.visible(state).map { it.generation })
    }

    @Test
    fun repeatsSkipTheNight() {
        // 17:30 + 1 h falls after the evening (18:00), so the repeat goes to 09:00 the next morning.
        assertEquals(at("2030-05-07T09:00"), NotificationReducer.nextRepeat(at("2030-05-06T17:30"), zone, 540, 1080))
        // 540 and 1080 are minutes of the day, 09:00 and 18:00; 10:30 + 1 h = 11:30 falls inside
        // that window, so it is kept.
        assertEquals(at("2030-05-06T11:30"), NotificationReducer.nextRepeat(at("2030-05-06T10:30"), zone, 540, 1080))
    }

    @Test
    fun snoozeTargets() {
        val now = at("2030-05-06T22:10")
        assertEquals(now + 15 * 60_000, NotificationReducer.target("15m", now, zone, "09:00"))
        // Relative snoozes ignore the night: 22:10 + 3 h lands at 01:10 the next day.
        assertEquals(now + 3 * 3_600_000, NotificationReducer.target("3h", now, zone, "09:00"))
        // tomorrow takes its time of day from the fourth argument and puts it on the next date.
        assertEquals(at("2030-05-07T07:30"), NotificationReducer.target("tomorrow", now, zone, "07:30"))
        // date takes the picked local date-time in the zone; the time-of-day argument plays no
        // part.
        assertEquals(at("2030-06-01T08:15"), NotificationReducer.target("date", now, zone, "09:00", LocalDateTime.parse("2030-06-01T08:15")))
    }

    @Test
    fun moveIsShownAtOnceAndTheReceiptTakesTheServerVersions() {
        val target = at("2030-05-06T15:00")
        val moved = NotificationReducer.move(owned(item("g1")), item("g1"), target, "c1", createdAt = 5)
        val shown = NotificationReducer.effective(moved).single()
        // Before any receipt, effective already shows the moved item under the command id c1 at
        // the new time.
        assertEquals("c1" to target, shown.generation to shown.dueAtMs)
        assertEquals(5L, moved.planProjections.getValue("t1").movedAtMs)
        // The receipt for c1 brings task version 4, which replaces the item's version 3.
        val done = NotificationReducer.success(moved, "c1", 4, 1, 1)
        assertTrue(done.attempts.isEmpty())
        assertEquals(Triple("c1", target, 4L), done.items.single().let { Triple(it.generation, it.dueAtMs, it.taskVersion) })
        assertTrue(done.planProjections.getValue("t1").confirmed)
        assertNull(done.statusText)
    }

    @Test
    fun aRefusedCommandIsKeptAsAConflictAndReopensThePanel() {
        val moved = NotificationReducer.move(owned(item("g1")), item("g1"), at("2030-05-06T15:00"), "c1")
        // A refused move drops its projection, sends g1 back to the panel and sets a status text.
        val refused = NotificationReducer.conflict(moved, "c1")
        assertEquals("conflict", refused.attempts.single().phase)
        assertEquals(listOf("g1"), refused.panel)
        assertTrue(refused.planProjections.isEmpty())
        assertFalse(refused.statusText.isNullOrBlank())
    }
}
