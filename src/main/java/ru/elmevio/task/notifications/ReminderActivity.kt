/*
 * Shows due reminders from NotificationRuntime's shared state in a bottom-anchored,
 * screenshot-protected window, first asking to dismiss the keyguard if the device is locked. Each
 * open intent carries binding, generation, automatic and mode extras, and onNewIntent bumps
 * requestRevision so that a newer explicit open can show a generation that was closed earlier.
 * Every close, whether from the UI, accessibility or finish(), goes through closePresented. That
 * method checks a receipt against live state, asks the runtime to close, then sets closing. The
 * Compose effects call finishWindow only after the exit animation settles with nothing new to
 * show.
 */
package ru.elmevio.task.notifications

import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.elmevio.task.ui.theme.ElmevioTaskTheme

class ReminderActivity : ComponentActivity() {
    /**
     * Revision whose explicitly requested generation was closed. While it equals requestRevision,
     * the launched generation stays visible only if it is also on the panel.
     */
    private var closedRequestRevision by mutableStateOf<Long?>(null)
    private var request by mutableStateOf<Intent?>(null)
    /**
     * Becomes true after the first successful composition. Until then finish() ends the activity
     * at once, because there is no receipt or animation yet.
     */
    private var rendered = false
    /**
     * Counts accepted new intents. It is saved in the instance state so it survives recreation.
     */
    private var requestRevision by mutableLongStateOf(0)
    /**
     * Latest receipt captured while not closing. finish() closes with it, and closePresented
     * passes it to belongsTo together with the live binding and revision.
     */
    private var closeReceipt: ReminderWindowCloseReceipt? = null
    /**
     * Once true, the visibility target turns false and the content is disabled. It is cleared only
     * if new items arrive after the exit animation ends.
     */
    internal var closing by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setGravity(Gravity.BOTTOM)
        window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        request = intent
        // Restores the saved revision, or starts at 0 on a first launch.
        requestRevision = savedInstanceState?.getLong("requestRevision") ?: 0
        val keyguard = getSystemService(KeyguardManager::class.java)
        if (keyguard.isKeyguardLocked) {
            // An automatic open on a locked device ends silently instead of prompting for unlock.
            if (intent.getBooleanExtra("automatic", false)) {
                finish()
                return
            }
            keyguard.requestDismissKeyguard(
                this,
                object : KeyguardManager.KeyguardDismissCallback() {
                    override fun onDismissSucceeded() {
                        // onResume returned early while the keyguard was locked, so the panel flag
                        // is set here instead.
                        NotificationRuntime.get(this@ReminderActivity).panelActivity = true
                        render()
                    }

                    override fun onDismissCancelled() {
                        finish()
                    }

                    override fun onDismissError() {
                        finish()
                    }
                },
            )
        } else {
            render()
        }
    }

    private fun render() {
        val runtime = NotificationRuntime.get(this)
        setContent {
            ElmevioTaskTheme {
                val state by runtime.state.collectAsStateWithLifecycle()
                val launchedBinding = request?.getStringExtra("binding")
                // The window belongs to another binding. It ends without animating, once per entry
                // into this branch.
                if (launchedBinding != state.binding) {
                    LaunchedEffect(Unit) { finishWindow() }
                    return@ElmevioTaskTheme
                }
                val launch = request
                val launchedGeneration = launch!!.getStringExtra("generation")
                val launchedAutomatic = launch.getBooleanExtra("automatic", false)
                // Due, undismissed items that are either on the panel or were explicitly requested by this open
                val currentNotifications = NotificationReducer.visible(state)
                    .filter {
                        // An automatic open shows only panel items. An explicit open also shows
                        // launchedGeneration until its close is recorded for this revision. For
                        // example, closing "g" at revision 1 hides it, and the next explicit
                        // intent (revision 2) allows it again.
                        it.dueAtMs <= System.currentTimeMillis() &&
                            it.generation !in state.dismissed &&
                            (it.generation in state.panel || !launchedAutomatic) &&
                            (
                                it.generation in state.panel ||
                                    closedRequestRevision != requestRevision &&
                                    it.generation == launchedGeneration
                                )
                    }
                val currentRevision = requestRevision
                // Rebuilt when the binding, the revision or the set of shown generations changes,
                // so the receipt always describes what is on screen.
                val receipt = remember(
                    state.binding,
                    currentRevision,
                    currentNotifications.map { it.generation }.toSet(),
                ) {
                    ReminderWindowCloseReceipt(
                        panel = ReminderPanelCloseReceipt(
                            binding = state.binding,
                            generations = currentNotifications.map { it.generation }.toSet(),
                        ),
                        requestRevision = currentRevision,
                    )
                }
                // Keeps the last non-empty list, so the exit animation still has content after
                // currentNotifications becomes empty.
                var notifications by remember(state.binding) { mutableStateOf(currentNotifications) }
                val renderedVisibility = remember { MutableTransitionState(false) }
                renderedVisibility.targetState = !closing && currentNotifications.isNotEmpty()
                // Runs only after a successful composition. The receipt is not replaced while
                // closing, so a close in progress keeps the receipt it started with.
                SideEffect {
                    rendered = true
                    if (!closing) {
                        closeReceipt = receipt
                        if (currentNotifications.isNotEmpty()) notifications = currentNotifications
                    }
                }
                // Calling the overridden finish() routes an empty window through closePresented.
                // With no generations, that skips the runtime call and just starts closing. The
                // revision key rechecks this after each new intent.
                LaunchedEffect(currentNotifications.isEmpty(), currentRevision) {
                    if (currentNotifications.isEmpty()) finish()
                }
                LaunchedEffect(
                    renderedVisibility.isIdle,
                    renderedVisibility.currentState,
                    closing,
                ) {
                    // The exit animation has settled hidden. If items appeared in the meantime,
                    // the window reopens with them; otherwise the activity really ends.
                    if (
                        closing &&
                        renderedVisibility.isIdle &&
                        !renderedVisibility.currentState
                    ) {
                        if (currentNotifications.isNotEmpty()) {
                            notifications = currentNotifications
                            closing = false
                        } else {
                            finishWindow()
                        }
                    }
                }
                // Accessibility dismiss uses the same close path and reports the action as
                // handled.
                val accessibilityDismiss = Modifier.semantics {
                    dismiss { closePresented(receipt); true }
                }
                AnimatedVisibility(
                    visibleState = renderedVisibility,
                    modifier = accessibilityDismiss,
                    enter = slideInVertically(reminderTween()) { it },
                    exit = slideOutVertically(reminderTween()) { it },
                ) {
                    // While closing, the frozen snapshot is shown, so the sliding-out content does
                    // not change.
                    val displayed =
                        if (!closing && currentNotifications.isNotEmpty()) {
                            currentNotifications
                        } else {
                            notifications
                        }
                    // Nothing is drawn when there is no item.
                    if (displayed.isEmpty()) return@AnimatedVisibility
                    ReminderContent(
                        runtime = runtime,
                        items = displayed,
                        mode = launch.getStringExtra("mode") ?: "panel",
                        requestRevision = requestRevision,
                        generation = launchedGeneration,
                        sheetMode = launchedAutomatic,
                        enabled = !closing,
                    ) { closePresented(receipt) }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents for another binding are ignored, and the current request stays.
        if (intent.getStringExtra("binding") != NotificationRuntime.get(this).state.value.binding) {
            return
        }
        // Automatic intents never replace the request already shown.
        if (intent.getBooleanExtra("automatic", false)) return
        setIntent(intent)
        request = intent
        // A new revision stops matching closedRequestRevision and rekeys the receipt, so the newly
        // launched generation can appear.
        requestRevision += 1L
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong("requestRevision", requestRevision)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        val keyguard = getSystemService(KeyguardManager::class.java)
        // While locked, an automatic open closes. Otherwise the layout and the panel flag wait
        // until unlock.
        if (keyguard.isKeyguardLocked) {
            if (intent.getBooleanExtra("automatic", false)) {
                finish()
            }
            return
        }
        window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
        )
        NotificationRuntime.get(this).panelActivity = true
    }

    override fun onPause() {
        // Cleared before leaving the foreground.
        NotificationRuntime.get(this).panelActivity = false
        super.onPause()
    }

    /**
     * Replaces the immediate finish with the animated close once content has rendered. With no
     * receipt yet, nothing happens.
     */
    override fun finish() {
        if (!rendered) {
            finishWindow()
        } else {
            closeReceipt?.let(::closePresented)
        }
    }

    private fun closePresented(receipt: ReminderWindowCloseReceipt) {
        // Guards against a second close during the exit animation or after the activity is
        // finishing.
        if (isFinishing || closing) return
        val runtime = NotificationRuntime.get(this)
        val livePanel = runtime.state.value
        // Receipts that do not match the current receipt, binding and revision are dropped.
        if (!receipt.belongsTo(closeReceipt, livePanel.binding, requestRevision)) return
        // If the runtime rejects the close, the window stays open. The runtime is asked only when
        // generations are shown.
        if (
            receipt.panel.generations.isNotEmpty() &&
            !runtime.closePresented(receipt.panel)
        ) {
            return
        }
        closing = true
        // Recording the revision makes the filter drop the launched generation from now on.
        closedRequestRevision = receipt.requestRevision
    }

    internal fun finishWindow() {
        // Calls the platform finish directly, bypassing the override.
        super.finish()
    }
}
