/*
 * One test drives the real MainActivity with a hand-stepped Compose clock and checks that
 * dismissing the prompt with its toggle on is stored; the other checks ReminderOpening's rule
 * alone, with hand-built permission states.
 */
package ru.elmevio.task.notifications

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.elmevio.task.MainActivity
import stubs.supabase.SupabaseStandIn

// S1: MainActivity's reminder-permission prompt, and the rule that decides when it is offered.
@RunWith(RobolectricTestRunner::class)
class ReminderPromptTest {
    private val stand = SupabaseStandIn.shared()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun s1_blockedNotificationsArePromptedAndDontAskAgainIsKept() {
        // The prompt appears under the runner's default permissions, so at least one of them
        // counts as missing.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The sign-in screen below the prompt animates without end; the clock is stepped by hand.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Напоминания").assertExists()
        // The only toggleable node is switched on before Позже closes the prompt.
        compose.onNode(isToggleable()).performClick()
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithText("Позже").performClick()
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Напоминания").assertDoesNotExist()
        // offered is now true and warn false, so the choice outlives the prompt.
        assertTrue(ReminderPermissions.offered(activity))
        assertFalse(ReminderPermissions.warn(activity))
    }

    @Test
    fun promptIsOfferedOncePerEntryAndOnlyWhenSomethingIsMissing() {
        // Only the first flag differs: false marks something missing.
        val blocked = ReminderPermissionState(false, true, true, true, true)
        val allSet = ReminderPermissionState(true, true, true, true, true)
        // No prompt when warnings are off, or when nothing is missing.
        assertFalse(ReminderOpening().enter(blocked, warn = false, offered = true))
        assertFalse(ReminderOpening().enter(allSet, warn = true, offered = false))
        val opening = ReminderOpening()
        assertTrue(opening.enter(blocked, warn = true, offered = true))
        // A second enter within the same entry gives false.
        assertFalse(opening.enter(blocked, warn = true, offered = true))
        opening.leave(changingConfiguration = true, settings = false)
        // A configuration change does not end the entry, so it is still false.
        assertFalse(opening.enter(blocked, warn = true, offered = true))
        opening.leave(changingConfiguration = false, settings = false)
        // A real leave ends the entry, and the next enter offers the prompt again.
        assertTrue(opening.enter(blocked, warn = true, offered = true))
    }
}
