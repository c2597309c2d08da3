package ru.elmevio.task.notifications

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import ru.elmevio.task.R

// This excerpt shows the later part of the class NotificationRuntime: posting a notification,
// choosing the sync transport, and handling provider callbacks, plus the shared accessor in its companion.
// Members of the class used here but declared in other parts (prefs and state are initialized there too):
//   fun update(change: (NotificationSnapshot) -> NotificationSnapshot): NotificationSnapshot
//   fun requestSync()
//   fun trace(stage: NotificationTraceStage, s: String? = null, s1: String? = null, result: NotificationTraceResult? = null, l: Long? = null)
//   fun pending(item: NotificationItem, mode: String): PendingIntent
class NotificationRuntime private constructor(app: Context) {

    private val context = app
    private val prefs: SharedPreferences
    private val state: StateFlow<NotificationSnapshot>

    // Показывает уведомление элемента под указанным тегом. Без звука не публикует повторно
    // уже активное уведомление с тем же отпечатком содержимого.
    private fun show(tag: String, event: NotificationEmission): Boolean {
        // Keys for this generation's incoming messages, or the item's own key for this occurrence
        // when there are none. These keys are only used to trace each post stage.
        val expected = state.value.incoming.filter { it.startsWith("${event.item.generation}:") }.toMutableSet().ifEmpty {
            mutableSetOf(event.item.key(event.occurrence))
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        ReminderPermissions.channels(context)
        // Posting is blocked if notifications are off for the app, or on API 33+ if
        // POST_NOTIFICATIONS is not granted.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled() ||
            (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        ) {
            expected.forEach { trace(NotificationTraceStage.POST_BLOCKED, state.value.binding + ":" + it, event.item.generation) }
            return false
        }
        val item = event.item
        val action = state.value.attempts.firstOrNull {
            it.item.generation == item.generation && it.action in setOf("authorize", "submit", "accept", "return")
        }
        val actionError = state.value.actionErrors[item.generation] ?: action?.let {
            if (it.phase == "conflict") "Команда не применена. Откройте Elmevio и проверьте актуальное состояние."
            else "Ожидается подтверждение. Повтор «${when (it.action) { "submit" -> "Выполнено"; "accept" -> "Принять"; "return" -> "Вернуть"; else -> "Согласовать" }}» проверит ту же команду."
        }
        val body = NotificationReducer.body(state.value, item) + if (actionError == null) "" else "\n$actionError"
        val channel = if (item.kind == "personal") "reminders" else "requests"
        // A channel the user turned off counts as blocked, not as a failure.
        if (manager.getNotificationChannel(channel)?.importance == NotificationManager.IMPORTANCE_NONE) {
            expected.forEach { trace(NotificationTraceStage.POST_BLOCKED, state.value.binding + ":" + it, event.item.generation) }
            return false
        }
        val presentation = NotificationPresentation.fingerprint(state.value.binding, item, body, event.occurrence)
        // A silent event with an unchanged fingerprint under the same tag and id 1 is already
        // shown, so it reports success without posting again. Events with sound always post again.
        if (!event.sound && manager.activeNotifications.any {
                it.tag == tag && it.id == 1 && it.notification.extras.getString("elmevio.presentation") == presentation
            }
        ) return true
        val builder = NotificationCompat.Builder(context, channel)
            .addExtras(Bundle().apply { putString("elmevio.presentation", presentation) })
            .setSmallIcon(R.drawable.ic_notification_elmevio)
            .setContentTitle(item.title())
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setVisibility(
                if (NotificationReducer.comment(state.value, item) == null) NotificationCompat.VISIBILITY_PRIVATE
                else NotificationCompat.VISIBILITY_SECRET
            )
            .setPublicVersion(
                NotificationCompat.Builder(context, "reminders")
                    .setSmallIcon(R.drawable.ic_notification_elmevio)
                    .setContentTitle("Elmevio")
                    .setContentText("Есть напоминание или запрос")
                    .build()
            )
        val panel = pending(item, "panel")
        builder.setContentIntent(panel).setAutoCancel(false).setGroup("elmevio")
            .setSilent(!event.sound).setOnlyAlertOnce(!event.sound)
            .setDeleteIntent(
                PendingIntent.getBroadcast(
                    context,
                    item.generation.hashCode(),
                    Intent(context, NotificationAlarmReceiver::class.java)
                        .setData(Uri.parse("elmevio-dismiss://${state.value.binding}/${item.generation}"))
                        .setAction("dismiss")
                        .putExtra("binding", state.value.binding)
                        .putExtra("generation", item.generation),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        val actions = when (item.kind) {
            "personal" -> listOfNotNull(
                if (item.canPlan) "Отложить" to "snooze" else null,
                if (item.canComplete) "Выполнено" to "submit" else null,
                "Отклонить" to "dismiss"
            )
            "authorization" -> listOf("Отложить" to "snooze", "Согласовать" to "approve", "Отказать" to "reject")
            "acceptance" -> listOf("Отложить" to "snooze", "Принять" to "accept", "Вернуть" to "return")
            "membership" -> listOf("Одобрить" to "approve", "Отклонить" to "reject")
            else -> emptyList()
        }
        actions.forEach { (title, actionMode) -> builder.addAction(0, title, pending(item, actionMode)) }
        // POST_ATTEMPT is traced before notify, so each key ends with exactly one of
        // POST_RETURNED, POST_BLOCKED or POST_FAILED.
        expected.forEach { trace(NotificationTraceStage.POST_ATTEMPT, state.value.binding + ":" + it, event.item.generation) }
        try {
            NotificationManagerCompat.from(context).notify(tag, 1, builder.build())
        } catch (exception: SecurityException) {
            expected.forEach { trace(NotificationTraceStage.POST_BLOCKED, state.value.binding + ":" + it, event.item.generation) }
            return false
        } catch (exception: Exception) {
            expected.forEach { trace(NotificationTraceStage.POST_FAILED, state.value.binding + ":" + it, event.item.generation) }
            throw exception
        }
        expected.forEach { trace(NotificationTraceStage.POST_RETURNED, state.value.binding + ":" + it, event.item.generation) }
        return true
    }

    // Выбранный транспорт хранится в настройках; по умолчанию используется локальный.
    @Synchronized
    fun selectedTransport() = prefs.getString("transport", "local") ?: "local"

    // Транспорт и сброс адреса провайдера сохраняются одной операцией.
    @Synchronized
    fun selectTransport(provider: String) {
        require(provider in setOf("local", "fcm", "rustore"))
        // Reselecting the current provider keeps its address and does not trigger a sync.
        if (selectedTransport() == provider) return
        // commit() writes synchronously. The address is dropped because it belonged to the
        // previous provider, and check throws if the write fails.
        check(prefs.edit().putString("transport", provider).remove("address").commit())
        requestSync()
    }

    @Synchronized
    fun providerRegistration(): Pair<String?, String?> = PushTransportPolicy.registration(selectedTransport(), prefs.getString("address", null))

    @Synchronized
    fun providerAddress(provider: String, address: String) {
        require(provider in setOf("fcm", "rustore"))
        if (!PushTransportPolicy.addressChanged(selectedTransport(), provider, prefs.getString("address", null), address)) return
        check(prefs.edit().putString("address", address).commit())
        requestSync()
    }

    // Принимает сообщение провайдера и запоминает не более 256 последних входящих ключей.
    @Synchronized
    fun providerMessage(data: Map<String, String>) {
        // Messages for another binding, or arriving while owner is empty, are rejected.
        if (data["binding"] != state.value.binding || state.value.owner.isEmpty()) {
            trace(NotificationTraceStage.CALLBACK_REJECTED)
            return
        }
        // The UUID round trip turns the generation into canonical lowercase form. A missing or
        // malformed value is dropped without a trace.
        val generation = runCatching { UUID.fromString(data["generation"]).toString() }.getOrNull() ?: return
        // A non-numeric or negative occurrence is dropped silently.
        val occurrence = data["occurrence"]?.toLongOrNull()?.takeIf { it >= 0 } ?: return
        val key = "$generation:$occurrence"
        try {
            // A duplicate key skips the write but is still traced as committed and still requests
            // a sync.
            if (key !in state.value.incoming) update {
                // The set keeps insertion order, so with 256 stored keys a new one pushes out the
                // oldest.
                it.copy(incoming = (it.incoming + key).toList().takeLast(256).toSet())
            }
            trace(NotificationTraceStage.INCOMING_COMMITTED, state.value.binding + ":" + key)
        } catch (exception: Exception) {
            trace(NotificationTraceStage.INCOMING_STORAGE_FAILED, state.value.binding + ":" + key)
            throw exception
        }
        // Sync is requested only after the key was stored or was already present.
        requestSync()
    }

    companion object {
        @Volatile
        private var instance: NotificationRuntime? = null

        // Фабрика сохраняет lazy-инициализацию, но безопасно публикует
        // готовый объект из вызовов с разных потоков приложения.
        fun get(context: Context): NotificationRuntime =
            instance ?: synchronized(this) {
                // The second check stops two threads that both saw null from creating two
                // instances. The application context is kept so no Activity is held by the
                // singleton.
                instance ?: NotificationRuntime(context.applicationContext).also { instance = it }
            }
    }
}
