/*
 * Hosts the Compose app and two reminder-permission dialogs on one activity. The launch intent, or
 * a later one from onNewIntent, goes to SupabaseAuthApp as pendingAppLinkIntent until that exact
 * Intent is reported consumed. Each onStart asks ReminderOpening whether to show the permission
 * prompt. Each onStop tells it about configuration changes and about a settings trip or panel
 * activity. inSettings is raised when a settings screen is launched or a permission trip begins,
 * and lowered in onResume. Visit state, the trip flag, the process id and both dialog flags go
 * into the saved bundle, and onCreate restores them.
 */
package ru.elmevio.task

import android.content.Intent
import android.os.Bundle
import android.os.Process
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import ru.elmevio.task.notifications.NotificationRuntime
import ru.elmevio.task.notifications.NotificationSettings
import ru.elmevio.task.notifications.PushBridge
import ru.elmevio.task.notifications.ReminderOpening
import ru.elmevio.task.notifications.ReminderPermissionHost
import ru.elmevio.task.notifications.ReminderPermissions
import ru.elmevio.task.ui.SupabaseAuthApp
import ru.elmevio.task.ui.theme.ElmevioTaskTheme

class MainActivity : ComponentActivity(), ReminderPermissionHost {
    /**
     * A var because onCreate replaces it with one built from the saved bundle.
     */
    private var opening = ReminderOpening()
    /**
     * Stays true from the start of a settings trip until the next onResume, and is passed on to
     * opening.leave in onStop.
     */
    private var inSettings = false
    /**
     * Held in Compose state so that a new value recomposes SupabaseAuthApp with the new intent.
     */
    private var pendingAppLinkIntent by mutableStateOf<Intent?>(null)
    private var permissionPrompt by mutableStateOf(false)
    private var permissionSettings by mutableStateOf(false)

    override fun beginReminderPermissionTrip() { inSettings = true }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before opening because the active check below depends on it.
        inSettings = savedInstanceState?.getBoolean("reminderSettingsTrip") == true
        // The visit stays active only if it was saved as active and either a settings trip was
        // under way or the saved pid equals the current one; saved pid 1234 restored in process
        // 5678 with no trip gives inactive.
        opening = ReminderOpening(
            active = savedInstanceState?.getBoolean("reminderVisit") == true &&
                (inSettings || savedInstanceState.getInt("reminderProcess") == Process.myPid()),
        )
        permissionPrompt = savedInstanceState?.getBoolean("reminderPrompt") == true
        permissionSettings = savedInstanceState?.getBoolean("reminderSettings") == true
        pendingAppLinkIntent = intent

        setContent {
            ElmevioTaskTheme {
                SupabaseAuthApp(
                    appLinkIntent = pendingAppLinkIntent,
                    onAppLinkConsumed = { consumed ->
                        if (pendingAppLinkIntent === consumed) {
                            pendingAppLinkIntent = null
                            // Swaps in a bare ACTION_MAIN intent so later reads of the activity's
                            // intent no longer carry the consumed link.
                            setIntent(Intent(this, MainActivity::class.java).apply { action = Intent.ACTION_MAIN })
                        }
                    },
                )
                if (permissionPrompt) {
                    // Kept across activity recreation.
                    var dontAskAgain by rememberSaveable { mutableStateOf(false) }
                    // Every way out of the prompt records the offer and closes the prompt, and
                    // only the confirm button opens the settings dialog.
                    fun answer(goToSettings: Boolean) {
                        // A checked "don't ask again" records false instead of the current warning state.
                        ReminderPermissions.offered(
                            this@MainActivity,
                            if (dontAskAgain) false else ReminderPermissions.warn(this@MainActivity),
                        )
                        permissionPrompt = false
                        permissionSettings = goToSettings
                    }

                    AlertDialog(
                        onDismissRequest = { answer(goToSettings = false) },
                        confirmButton = { TextButton(onClick = { answer(goToSettings = true) }) { Text("Включить") } },
                        dismissButton = { TextButton(onClick = { answer(goToSettings = false) }) { Text("Позже") } },
                        title = { Text("Напоминания") },
                        text = {
                            Column {
                                Text(
                                    // Names the reason the reminder may not show.
                                    text = if (ReminderPermissions.read(this@MainActivity).notificationBlocked) {
                                        "Уведомления или нужный канал выключены. Напоминание может не появиться. Настроить сейчас?"
                                    } else {
                                        "Проверьте точное время и показ панели поверх других приложений. Настройка необязательна."
                                    },
                                )
                                Row {
                                    Checkbox(
                                        checked = dontAskAgain,
                                        onCheckedChange = { dontAskAgain = it },
                                    )
                                    Text("Больше не напоминать")
                                }
                            }
                        },
                    )
                }
                // Shown after the prompt is confirmed, and restored after recreation through the
                // saved flag.
                if (permissionSettings) {
                    AlertDialog(
                        onDismissRequest = { permissionSettings = false },
                        confirmButton = { TextButton(onClick = { permissionSettings = false }) { Text("Готово") } },
                        title = { Text("Настройки напоминаний") },
                        text = { NotificationSettings() },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Exposes the new intent to the composition; only the exact consumed Intent is cleared later.
        setIntent(intent)
        pendingAppLinkIntent = intent
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, before the reminder check.
        PushBridge.refresh(this)
        // Fresh permission, warning and offered state are read each time, so changes made in
        // system settings are seen on return.
        val offer = opening.enter(
            ReminderPermissions.read(this),
            ReminderPermissions.warn(this),
            ReminderPermissions.offered(this),
        )
        // Only raises the flag; a prompt already open is never closed here.
        if (offer) permissionPrompt = true
    }

    /**
     * Returning to the foreground ends any settings trip, so the flag covers only the time spent
     * away.
     */
    override fun onResume() { super.onResume(); inSettings = false }

    override fun onStop() {
        // A configuration change is reported separately so it can be told apart from leaving, and
        // a panel activity counts like a settings trip.
        opening.leave(
            isChangingConfigurations,
            inSettings || NotificationRuntime.get(this).panelActivity,
        )
        super.onStop()
    }

    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        // Any intent whose action has the android.settings. prefix marks a trip; a null action
        // leaves the flag unchanged.
        if (intent.action?.startsWith("android.settings.") == true) inSettings = true
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("reminderVisit", opening.active)
        // Saved so onCreate can tell whether it runs in the same process as the save.
        outState.putInt("reminderProcess", Process.myPid())
        outState.putBoolean("reminderSettingsTrip", inSettings)
        // Keeps open dialogs across recreation.
        outState.putBoolean("reminderPrompt", permissionPrompt)
        outState.putBoolean("reminderSettings", permissionSettings)
        super.onSaveInstanceState(outState)
    }
}
