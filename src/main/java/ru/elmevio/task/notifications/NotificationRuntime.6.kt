package ru.elmevio.task.notifications

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.widget.Toast
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import ru.elmevio.task.MainActivity

// This file shows part of the class NotificationRuntime. It holds the code that handles tray taps,
// the periodic tick, alarm scheduling, dismissing and closing reminders, opening tasks, building
// pending intents and reconciling the tray. The members it uses from other parts are:
//   fun update(change: (NotificationSnapshot) -> NotificationSnapshot): NotificationSnapshot
//   private fun showWriteError(message: String)
//   fun requestSync()
//   private fun trace(stage: NotificationTraceStage, detail: String, generation: String?, result: NotificationTraceResult? = ..., scheduledAtMs: Long?)
//   fun move(item: NotificationItem, target: Long, binding: String, keepTray: Boolean = ...): NotificationMoveResult
//   private fun directFromTrayReject(generation: String, message: String)
//   private fun show(tag: String, event: NotificationEmission): Boolean
class NotificationRuntime(
    private val context: Context,
    private val state: StateFlow<NotificationSnapshot>,
    private val alarmTrace: NotificationAlarmTrace
) {
    @Volatile private var foreground = false
    @Volatile private var panelActivity = false
    /**
     * The fixed request code and action keep the PendingIntent identity stable, so cancel() in
     * schedule() matches whatever alarm was set before.
     */
    private fun alarmIntent(): PendingIntent = PendingIntent.getBroadcast(context, 2701, Intent(context, NotificationAlarmReceiver::class.java).setAction("ru.elmevio.task.REMINDER"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    @Synchronized
    fun alarmReceived() {
        alarmTrace.received()
        tick()
    }

    @Synchronized
    fun schedule() {
        val manager = context.getSystemService(AlarmManager::class.java)
        val next = NotificationReducer.nextAt(state.value, System.currentTimeMillis())
        try {
            // The old alarm is cancelled first, so at most one alarm is pending; when nothing is
            // due, none remains.
            manager.cancel(alarmIntent())
            if (next == null) {
                alarmTrace.cancelled()
                return
            }
            // Exact alarms need no permission below Android S, so only S and later ask
            // canScheduleExactAlarms().
            var exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms()
            try {
                if (exact) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarmIntent())
                else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarmIntent())
            } catch (_: SecurityException) {
                exact = false
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarmIntent())
            }
            alarmTrace.scheduled(state.value.binding, next, exact)
        } catch (error: Exception) {
            alarmTrace.failed()
            throw error
        }
    }

    @Synchronized
    fun tick() {
        if (!context.getSystemService(UserManager::class.java).isUserUnlocked) return
        if (state.value.owner.isBlank()) return
        val now = System.currentTimeMillis()
        update { NotificationReducer.prepareRepeats(it, now) }
        // A repeat moves only when due and past its retry delay; a rejected move waits 30 s, e.g.
        // now = 1_000_000 gives retryAfter 1_030_000.
        NotificationReducer.scheduled(state.value)
            .filter { state.value.repeatAt[it.generation]?.let { at -> at <= now && (state.value.repeatRetryAfter[it.generation] ?: 0L) <= now } == true && NotificationReducer.canMove(state.value, it) }
            .forEach { item -> if (move(item, state.value.repeatAt[item.generation] ?: return@forEach, state.value.binding) is NotificationMoveResult.Rejected) update { it.copy(repeatRetryAfter = it.repeatRetryAfter + (item.generation to now + 30_000)) } }
        var events = emptyList<NotificationEmission>()
        // Emissions are captured inside update so they come from the same snapshot that fire()
        // produced.
        update {
            val result = NotificationReducer.fire(it, System.currentTimeMillis())
            events = result.second
            result.first
        }
        events.forEach {
            trace(NotificationTraceStage.GENERATION_CHECKED, "${state.value.binding}:${it.item.key(it.occurrence)}", it.item.generation, scheduledAtMs = it.scheduledAtMs)
        }
        reconcileTray(events)
        // Scheduling runs after fire(), so the next alarm reflects the reminders just emitted.
        schedule()
        // The overlay is offered only when an emission asks for the panel and neither the app nor
        // the panel activity is showing.
        if (events.any(NotificationEmission::openPanel) && !foreground && !panelActivity) ReminderOverlayService.offer(context)
    }

    @Synchronized
    fun dismiss(generation: String, binding: String) {
        // A tap carrying another binding is ignored.
        if (state.value.binding != binding) return
        val item = NotificationReducer.effective(state.value).firstOrNull { it.generation == generation } ?: return
        // A movable item is pushed to its next repeat rather than dismissed; on rejection the tray
        // is rebuilt so the notification reappears.
        if (NotificationReducer.canMove(state.value, item)) {
            val moved = move(item, NotificationReducer.nextRepeat(System.currentTimeMillis(), item.timezone, state.value.morningMinutes, state.value.eveningMinutes), binding)
            if (moved is NotificationMoveResult.Rejected) {
                showWriteError(moved.reason.message)
                reconcileTray()
            }
        } else {
            update { NotificationReducer.dismiss(it, generation) }
            reconcileTray()
            schedule()
        }
    }

    fun decline(item: NotificationItem, binding: String): Boolean =
        closePresented(ReminderPanelCloseReceipt(binding, setOf(item.generation)))

    @Synchronized
    fun closePresented(receipt: ReminderPanelCloseReceipt): Boolean {
        if (receipt.binding != state.value.binding) return false
        NotificationReducer.effective(state.value)
            .filter { it.generation in receipt.generations }
            .forEach {
                if (NotificationReducer.canMove(state.value, it)) {
                    val moved = move(it, NotificationReducer.nextRepeat(System.currentTimeMillis(), it.timezone, state.value.morningMinutes, state.value.eveningMinutes), receipt.binding, true)
                    if (moved is NotificationMoveResult.Rejected) {
                        showWriteError(moved.reason.message)
                        // Stops at the first rejection: earlier items stay moved and the panel is
                        // left open.
                        return false
                    }
                }
            }
        update { NotificationReducer.closePanel(it, receipt) }
        reconcileTray()
        schedule()
        return true
    }

    fun closePanel(binding: String = state.value.binding, generation: String? = null) {
        update {
            if (it.binding == binding) NotificationReducer.closePanel(it, generation) else it
        }
    }

    fun open(item: NotificationItem, binding: String = state.value.binding) {
        // Nothing opens if the binding changed or the item is no longer listed.
        if (state.value.binding != binding || state.value.items.none { it.generation == item.generation }) return
        context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP).apply {
            // Without a task number the activity opens with no deep link.
            item.taskNumber?.let {
                action = Intent.ACTION_VIEW
                data = Uri.parse("https://app.taskboard.example/tasks/$it")
            }
        })
    }

    private fun directFromTray(binding: String, generation: String, tap: ApprovalTap, action: String, payload: String) {
        when (tap) {
            ApprovalTap.Ignore -> return
            is ApprovalTap.Reject -> return directFromTrayReject(generation, tap.message)
            ApprovalTap.Retry -> return requestSync()
            is ApprovalTap.Save -> {
                val token = UUID.randomUUID().toString()
                // The fence is keyed by subjectId, so a second writer for the same subject is
                // turned away.
                if (!NotificationWriteFence.acquire(tap.item.subjectId, token)) return directFromTrayReject(generation, "Запись занята. Завершите действие в карточке и повторите.")
                try {
                    update {
                        it.copy(
                            attempts = it.attempts + NotificationAttempt(token, it.owner, tap.item.copy(), action = action, payload = payload, state = "unknown"),
                            actionErrors = it.actionErrors - generation
                        )
                    }
                } catch (error: Exception) {
                    // If the attempt cannot be stored, the fence is released so the subject is not
                    // left locked, and the toast is posted to the main looper.
                    NotificationWriteFence.release(tap.item.subjectId, token)
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(
                            context,
                            "Не удалось сохранить команду. Откройте Taskboard и повторите после проверки памяти устройства.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    return
                }
            }
        }
        // Ignore, Reject and Retry return before this, so only Save rebuilds the tray here.
        reconcileTray()
        requestSync()
    }

    fun pending(item: NotificationItem, mode: String): PendingIntent {
        // The data URI carries binding and generation because Intent.filterEquals ignores extras,
        // so without it two items whose generation hashes collide would share one PendingIntent
        // and FLAG_UPDATE_CURRENT would overwrite the first item's extras.
        if (mode == "dismiss") return PendingIntent.getBroadcast(context, item.generation.hashCode(), Intent(context, NotificationAlarmReceiver::class.java).setData(Uri.parse("elmevio-dismiss://${state.value.binding}/${item.generation}")).setAction("dismiss").putExtra("generation", item.generation).putExtra("binding", state.value.binding), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val direct = (item.kind == "authorization" && mode == "approve") || (item.kind == "personal" && mode == "submit" && !item.tracking) || (item.kind == "acceptance" && mode in setOf("accept", "return"))
        if (direct) {
            val actionKind = when (mode) {
                "submit" -> "complete_direct"
                "accept", "return" -> "acceptance_direct"
                else -> "authorize_direct"
            }
            // The request code and URI both include taskVersion, so a tap on a button built for an
            // older task version stays a distinct intent and still reports the version it was
            // built with.
            return PendingIntent.getBroadcast(context, (item.generation + mode + item.taskVersion).hashCode(), Intent(context, NotificationAlarmReceiver::class.java).setAction(actionKind).putExtra("mode", mode).setData(Uri.parse("elmevio-direct://${state.value.binding}/${item.generation}/${item.taskVersion}/$mode")).putExtra("binding", state.value.binding).putExtra("generation", item.generation).putExtra("version", item.taskVersion), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        return PendingIntent.getActivity(context, (item.generation + mode).hashCode(), Intent(context, ReminderActivity::class.java).setData(Uri.parse("elmevio-reminder://${state.value.binding}/${item.generation}/$mode")).putExtra("binding", state.value.binding).putExtra("generation", item.generation).putExtra("mode", mode), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun reconcileTray(effects: List<NotificationEmission> = emptyList()) {
        NotificationPresentation.reconcile(state.value, System.currentTimeMillis(), effects, object : NotificationTray {
            // Untagged notifications are left out, so reconcile never cancels them.
            override fun activeTags(): Set<String> = context.getSystemService(NotificationManager::class.java).activeNotifications.mapNotNull { it.tag }.toSet()
            override fun cancel(tag: String) = context.getSystemService(NotificationManager::class.java).cancel(tag, 1)
            override fun post(tag: String, emission: NotificationEmission): Boolean = show(tag, emission)
        })
    }
}
