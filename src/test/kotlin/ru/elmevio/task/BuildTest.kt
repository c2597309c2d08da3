/*
 * Checks TaskLinkPolicy: the number put into a link by url comes back out of parseNumber, a bare
 * number is read after trimming its spaces, and the two other links shown give null.
 */
package ru.elmevio.task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elmevio.task.model.TaskLinkPolicy

@RunWith(RobolectricTestRunner::class)
class BuildTest {
    @Test
    fun taskLinkGivesItsNumberAndOtherHostsNone() {
        assertEquals(42L, TaskLinkPolicy.parseNumber(TaskLinkPolicy.url(42)))
        assertEquals(7L, TaskLinkPolicy.parseNumber(" 7 "))
        assertNull(TaskLinkPolicy.parseNumber("https://elsewhere.example/tasks/42"))
        assertNull(TaskLinkPolicy.parseNumber("https://app.taskboard.example/tasks/42?x=1"))
    }
}
