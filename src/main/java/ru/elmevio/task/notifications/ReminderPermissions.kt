/*
 * Reads, requests and explains the app's reminder notification permissions. ReminderPermissions
 * creates the "reminders" and "requests" channels, builds a ReminderPermissionState snapshot of
 * notification, channel, exact-alarm and overlay access, and keeps the user's choices in private
 * shared preferences. reminderNotificationRoute turns that snapshot and the runtime-permission
 * facts into one action. NotificationSettings carries out that action as a POST_NOTIFICATIONS
 * request or a system settings screen. It rereads the snapshot on each resume and after each
 * launcher result, then asks NotificationRuntime to schedule again. NotificationDiagnosticSettings
 * polls the diagnostics store every second and reports how start, stop, copy and clear turned out.
 */
package ru.elmevio.task.notifications

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

object ReminderPermissions {
    /**
     * Creates both channels at high importance with vibration. Creating a channel that already
     * exists does not reset a user's changes to it, so this can be called on every read.
     */
    fun channels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("reminders", "Напоминания", NotificationManager.IMPORTANCE_HIGH).apply { enableVibration(true) })
        manager.createNotificationChannel(NotificationChannel("requests", "Запросы по задачам", NotificationManager.IMPORTANCE_HIGH).apply { enableVibration(true) })
    }

    /**
     * Calls channels first so the lookups below find both channels. Notifications count as allowed
     * only when the app is enabled in the system and, on API 33 and above, POST_NOTIFICATIONS is
     * granted.
     */
    fun read(context: Context): ReminderPermissionState {
        channels(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        val notifications = NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        // A missing channel counts as enabled; only an explicitly silenced one is off.
        val reminders = manager.getNotificationChannel("reminders")?.importance != NotificationManager.IMPORTANCE_NONE
        val requests = manager.getNotificationChannel("requests")?.importance != NotificationManager.IMPORTANCE_NONE
        // Below API 31 canScheduleExactAlarms does not exist and exact alarms need no grant, so
        // the flag is simply true.
        val exact = Build.VERSION.SDK_INT < 31 || context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
        return ReminderPermissionState(notifications, reminders, requests, exact, Settings.canDrawOverlays(context))
    }

    /**
     * Unset keys fall back to defaults: warn_disabled true, offered false, runtime_requested
     * false.
     */
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("reminder_permission_choices", Context.MODE_PRIVATE)
    fun warn(context: Context) = prefs(context).getBoolean("warn_disabled", true)
    fun offered(context: Context) = prefs(context).getBoolean("offered", false)
    fun requested(context: Context) = prefs(context).getBoolean("runtime_requested", false)

    /**
     * commit writes synchronously and returns false if the write fails. check then throws
     * IllegalStateException, so callers get an exception rather than a silently lost flag.
     */
    fun markRequested(context: Context) {
        check(prefs(context).edit().putBoolean("runtime_requested", true).commit())
    }

    fun setWarn(context: Context, value: Boolean) {
        check(prefs(context).edit().putBoolean("warn_disabled", value).commit())
    }

    /**
     * Writes both keys in one commit, so "offered" and the warning choice are saved together or
     * not at all.
     */
    fun offered(context: Context, warn: Boolean) {
        check(prefs(context).edit()
            .putBoolean("offered", true)
            .putBoolean("warn_disabled", warn)
            .commit())
    }
}

// Decides whether to ask for the runtime permission or which settings screen to open.
internal fun reminderNotificationRoute(
    sdk: Int,
    granted: Boolean,
    requested: Boolean,
    rationale: Boolean,
    state: ReminderPermissionState,
): ReminderNotificationRoute =
    if (sdk >= 33 && !granted && state.reminders && state.requests && (!requested || rationale)) ReminderNotificationRoute.REQUEST
    else if (!state.notifications) ReminderNotificationRoute.APP_SETTINGS
    else if (!state.reminders) ReminderNotificationRoute.REMINDER_CHANNEL
    else if (!state.requests) ReminderNotificationRoute.REQUEST_CHANNEL
    else ReminderNotificationRoute.APP_SETTINGS

/**
 * Walks the ContextWrapper chain down to an Activity. It returns null for contexts that wrap no
 * Activity, such as an application context, and callers then skip the rationale check and the
 * permission request.
 */
private tailrec fun Context.permissionActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.permissionActivity()
    else -> null
}

/**
 * Screen of reminder permission controls.
 */
@Composable
fun NotificationSettings() {
    val context = LocalContext.current
    val activity = context.permissionActivity()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Read once when first composed. Every later refresh comes from the resume observer or the
    // launcher callbacks.
    var state by remember { mutableStateOf(ReminderPermissions.read(context)) }
    var warn by remember { mutableStateOf(ReminderPermissions.warn(context)) }
    // Saveable, so a pending launch stays recorded across activity recreation and the buttons stay
    // disabled until a result or callback clears it.
    var settingsOpen by rememberSaveable { mutableStateOf(false) }
    var synced by remember { mutableStateOf(false) }
    val permission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Clears the pending flag, rereads the snapshot and reschedules so NotificationRuntime
            // works from the new grant state.
            settingsOpen = false
            state = ReminderPermissions.read(context)
            NotificationRuntime.get(context).schedule()
        }
    val settings =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            settingsOpen = false
            state = ReminderPermissions.read(context)
            NotificationRuntime.get(context).schedule()
        }
    // The resume observer catches changes made in settings that return no result. onDispose
    // removes it so the lifecycle keeps no reference to this composition.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                state = ReminderPermissions.read(context)
                warn = ReminderPermissions.warn(context)
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Ignores the call while another launch is pending. The flag is set before launching, so a
    // second tap in the same frame does nothing.
    fun open(intent: Intent) {
        if (settingsOpen) return
        settingsOpen = true
        settings.launch(intent)
    }
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Настройка напоминаний", style = MaterialTheme.typography.titleMedium)
        Text(
            "Уведомления: ${if (state.notifications) "разрешены" else "выключены"}. Канал «Напоминания»: ${if (state.reminders) "включён" else "выключен"}. Канал «Запросы по задачам»: ${if (!state.requests) "выключен" else "включён"}.",
        )
        Text(
            "Показывают напоминания и запросы в системной шторке; звук и вибрация зависят от каналов и режима «Не беспокоить».",
        )
        // Example on API 34 with permission not granted, both channels on and runtime_requested
        // false: the route is REQUEST. After one denial, requested is true and the rationale is
        // false, so the route falls through. With notifications off it is APP_SETTINGS. With
        // notifications on but the reminders channel silenced it is REMINDER_CHANNEL.
        TextButton(
            enabled = !settingsOpen,
            onClick = {
                val route = reminderNotificationRoute(
                    Build.VERSION.SDK_INT,
                    Build.VERSION.SDK_INT < 33 ||
                        context.checkSelfPermission(
                            android.Manifest.permission.POST_NOTIFICATIONS,
                        ) == PackageManager.PERMISSION_GRANTED,
                    ReminderPermissions.requested(context),
                    activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.POST_NOTIFICATIONS),
                    ReminderPermissions.read(context),
                )
                if (route == ReminderNotificationRoute.REQUEST && activity is ReminderPermissionHost) {
                    // Checked again because the button's enabled state may be stale. The request
                    // is recorded before launching, so the next tap can tell a permanent denial
                    // from a first request. markRequested throws if it cannot save.
                    if (!settingsOpen) {
                        ReminderPermissions.markRequested(context)
                        activity.beginReminderPermissionTrip()
                        settingsOpen = true
                        permission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                    }
                } else {
                    // REQUEST also reaches this branch when the activity is not a
                    // ReminderPermissionHost. It is not a channel route, so it opens the app's
                    // notification settings without a channel id.
                    open(
                        Intent(if (route == ReminderNotificationRoute.REMINDER_CHANNEL || route == ReminderNotificationRoute.REQUEST_CHANNEL) Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS else Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            .apply {
                                // Only channel routes add a channel id, and it matches the id the
                                // channel was created with.
                                val id = when (route) { ReminderNotificationRoute.REMINDER_CHANNEL -> "reminders"; ReminderNotificationRoute.REQUEST_CHANNEL -> "requests"; else -> null }
                                if (id != null) putExtra(Settings.EXTRA_CHANNEL_ID, id)
                            },
                    )
                }
            },
        ) { Text("Включить уведомления") }
        // These open each channel's screen directly, whatever its current state.
        listOf("reminders" to "Напоминания", "requests" to "Запросы по задачам").forEach { (id, label) -> TextButton(enabled = !settingsOpen, onClick = { open(Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName).putExtra(Settings.EXTRA_CHANNEL_ID, id)) }) { Text("Канал «$label»") } }
        Text("Точное время: ${if (state.exact) "разрешено" else "не разрешено"}. Без него Android может отложить сигнал.")
        // The exact-alarm settings screen exists only from API 31, matching the true default that
        // read gives below it.
        if (Build.VERSION.SDK_INT >= 31) TextButton(enabled = !settingsOpen, onClick = { open(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))) }) { Text("Разрешить точное время") }
        Text("Поверх других приложений: ${if (state.overlay) "разрешено" else "не разрешено"}. Разрешает компактную панель поверх домашнего экрана или браузера. Не обязательно: без него остаётся системное уведомление.")
        TextButton(enabled = !settingsOpen, onClick = { open(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))) }) { Text("Разрешить поверх других приложений") }
        // The value is persisted before the state changes. If the commit fails, setWarn throws and
        // the checkbox keeps its old value.
        Row(verticalAlignment = Alignment.Top) { Checkbox(checked = warn, onCheckedChange = { ReminderPermissions.setWarn(context, it); warn = it }); Text("Предупреждать, если уведомления выключены", Modifier.weight(1f)) }
        Text("Отказ не блокирует задачи. После принудительной остановки Android напоминания возобновятся только после открытия Elmevio.")
        Text(PushTransportPolicy.clientStatus("rustore", NotificationRuntime.get(context).selectedTransport()))
        // Only flips the message. The sync button is not gated by the pending-launch flag because
        // it launches nothing.
        TextButton(onClick = { NotificationRuntime.get(context).refreshRegistration(); synced = true }) { Text("Синхр.") }
        if (synced) Text("Синхронизация запрошена. Это не подтверждение включения серверной доставки. При отсутствии сети повтор будет выполнен после её восстановления.")
        NotificationDiagnosticSettings()
    }
}

/**
 * Diagnostics controls, shown inside NotificationSettings's column.
 */
@Composable
private fun NotificationDiagnosticSettings() {
    val context = LocalContext.current
    val store = remember(context) { NotificationDiagnostics.get(context) }
    var active by remember { mutableStateOf(store.active()) }
    var result by remember { mutableStateOf<String?>(null) }
    // Polling lets the button and label flip back on their own when the store stops being active.
    // The loop is cancelled when this leaves composition or the store changes.
    LaunchedEffect(store) { while (true) { delay(1_000); active = store.active() } }
    Text("Диагностика фоновых уведомлений", style = MaterialTheme.typography.titleSmall)
    Text(
        "По умолчанию выключена. Записывает только этапы и время на 15 минут, до 512 событий. Без текстов задач, аккаунтов и токенов. Отчёт доступен 24 часа; отправляется только вами. Запрос показа не доказывает, что уведомление было видно или слышно. За пределами окна или при переполнении отсутствие записи не доказывает отсутствие события.",
    )
    // active is reread from the store instead of being inverted, so the label follows what the
    // store actually saved. Any exception from start or stop shows a save-failure message and
    // leaves active unchanged.
    TextButton(onClick = { runCatching { if (active) store.stop() else store.start() }.onSuccess { active = store.active(); result = if (active) "Диагностика включена на 15 минут" else "Запись остановлена" }.onFailure { result = "Не удалось сохранить настройку диагностики" } }) { Text(if (active) "Остановить диагностику" else "Включить диагностику на 15 минут") }
    // Any failure from export or the clipboard shows the read-failure message, and nothing is
    // copied.
    TextButton(onClick = { runCatching { context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Elmevio: диагностика уведомлений", store.export())) }.onSuccess { result = "Обезличенный отчёт скопирован" }.onFailure { result = "Не удалось прочитать отчёт" } }) { Text("Скопировать диагностику") }
    // clear is not wrapped in runCatching, and active is set to false without asking the store.
    TextButton(onClick = { store.clear(); active = false; result = "Диагностика удалена" }) { Text("Удалить диагностику") }
    result?.let { Text(it) }
}
