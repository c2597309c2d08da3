/*
 * Reducer for reminder notifications that keeps no state of its own: functions that change state
 * take a NotificationSnapshot and return a modified copy. Server items arrive through sync. User
 * reschedules pass through move, then sending, then success or conflict. effective, scheduled and
 * visible lay pending moves, local snoozes and tray holds over the server items. fire emits due
 * reminders and records occurrences, which prepareRepeats and nextAt turn into repeat times kept
 * out of the night window.
 */
package ru.elmevio.task.notifications

import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID

object NotificationReducer {
    /**
     * Acceptance and authorization items count as requests; a request on a subject hides that
     * subject's personal reminder in scheduled and fire.
     */
    fun isRequest(item: NotificationItem): Boolean = item.kind in setOf("acceptance", "authorization")

    /**
     * Takes effective items and drops personal ones that a request of the same subject supersedes
     * or that are in mergedPersonal; a local snooze time from localRepeats then replaces dueAtMs.
     */
    fun scheduled(state: NotificationSnapshot): List<NotificationItem> {
        val effective = effective(state)
        val requestSubjects = effective.filter(::isRequest).map(NotificationItem::subjectId).toSet()
        return effective.filterNot {
            it.kind == "personal" && (it.subjectId in requestSubjects || it.generation in state.mergedPersonal)
        }.map { item ->
            state.localRepeats[item.generation]?.let { item.copy(dueAtMs = it) } ?: item
        }
    }

    /**
     * Adds the tray hold on top of scheduled, so an item moved with keepTray still shows at its
     * old due time; sync and fire prune panel and timer maps against this set.
     */
    fun visible(state: NotificationSnapshot) = scheduled(state).map { item ->
        state.keepTrayAt[item.generation]?.let { item.copy(dueAtMs = it) } ?: item
    }

    /**
     * A local snooze: dropping the generation's occurrence entries makes lastOccurrence return
     * null, so fire treats the item as new and emits it again at target as occurrence 0.
     */
    fun defer(state: NotificationSnapshot, generation: String, target: Long) = state.copy(
        localRepeats = state.localRepeats + (generation to target),
        panel = state.panel - generation,
        dismissed = state.dismissed - generation,
        occurrences = state.occurrences.filterNot { it.startsWith("$generation:") }.toSet(),
    )

    /**
     * A change for a snapshot with another binding value leaves this one untouched.
     */
    fun forBinding(state: NotificationSnapshot, binding: String, change: (NotificationSnapshot) -> NotificationSnapshot): NotificationSnapshot {
        if (state.binding != binding) return state
        return change(state)
    }

    /**
     * Only plannable personal or request items can move, and not while a non-move attempt for the
     * subject is pending; move attempts and conflicted ones do not block.
     */
    fun canMove(state: NotificationSnapshot, item: NotificationItem): Boolean {
        if (!(item.kind == "personal" || isRequest(item)) || !item.canPlan) return false
        return state.attempts.none { it.item.subjectId == item.subjectId && it.phase != "conflict" && it.action != "move" }
    }

    fun bind(old: NotificationSnapshot, user: String) = if (old.owner == user) old else NotificationSnapshot(user, UUID.randomUUID().toString(), old.installation, old.installationProof)

    fun effective(state: NotificationSnapshot): List<NotificationItem> {
        // A move counts only while the server still lists its item under the attempt's generation,
        // under its id (which success assigns), or under its predecessor's generation; associateBy
        // keeps the last such attempt per subject.
        val latest = state.attempts
            .filter { attempt ->
                val predecessor = state.attempts.firstOrNull { it.id == attempt.predecessor }?.item?.generation
                attempt.action == "move" && attempt.targetAtMs != null && attempt.phase != "conflict" &&
                    state.items.any { item ->
                        item.subjectId == attempt.item.subjectId && item.kind == attempt.item.kind &&
                            item.generation in setOf(attempt.item.generation, attempt.id, predecessor)
                    }
            }
            .associateBy { it.item.subjectId }
        val accepted = state.items.filterNot { latest[it.subjectId]?.item?.kind == it.kind }
        // first cannot fail, since the filter kept only attempts with a matching item. Example:
        // item g1 due 100 with a live move a1 to 500 becomes generation a1 due 500; canComplete
        // turns false once the server's taskVersion differs from the attempt's.
        val optimistic = latest.values.map { attempt ->
            val original = state.items.first { it.subjectId == attempt.item.subjectId && it.kind == attempt.item.kind }
            attempt.item.copy(
                generation = attempt.id,
                dueAtMs = requireNotNull(attempt.targetAtMs),
                text = original.text,
                canPlan = original.canPlan,
                canComplete = original.canComplete && original.taskVersion == attempt.item.taskVersion,
            )
        }
        return accepted + optimistic
    }

    /**
     * Unsent attempts whose subject vanished become conflicts, comments move from items into
     * personalComments, and personal items sharing a subject with a request join mergedPersonal,
     * which never shrinks here.
     */
    fun sync(old: NotificationSnapshot, fresh: List<NotificationItem>): NotificationSnapshot {
        val subjects = fresh.map(NotificationItem::subjectId).toSet()
        val attempts = old.attempts.map {
            if (it.item.subjectId !in subjects && it.phase == "unsent") it.copy(phase = "conflict") else it
        }
        val personalComments = fresh
            .filter { it.kind == "personal" && !it.personalComment.isNullOrBlank() }
            .associate { it.subjectId to requireNotNull(it.personalComment) }
        val staleRequestSubjects = fresh.filter(::isRequest).map(NotificationItem::subjectId).toSet()
        val items = fresh.map { it.copy(personalComment = null) }
        val newMerged = old.mergedPersonal + fresh
            .filter { it.kind == "personal" && it.subjectId in staleRequestSubjects }
            .map(NotificationItem::generation)
        val next = old.copy(
            items = items,
            attempts = attempts,
            personalComments = personalComments,
            actionErrors = old.actionErrors.filterKeys { key -> fresh.any { it.generation == key } },
            mergedPersonal = newMerged,
            planProjections = old.planProjections.filter { (subject, projection) ->
                subject in subjects && attempts.none { it.id == projection.commandId && it.phase == "conflict" }
            },
        )
        // Pruning has to use visible of the merged snapshot, so it comes after items and attempts
        // are replaced.
        val visible = visible(next).map { it.generation }.toSet()
        return next.copy(
            panel = next.panel.filter { it in visible },
            repeatAt = next.repeatAt.filterKeys { it in visible },
            deliveredAt = next.deliveredAt.filterKeys { it in visible },
            keepTrayAt = next.keepTrayAt.filterKeys { it in visible },
            repeatRetryAfter = next.repeatRetryAfter.filterKeys { it in visible },
        )
    }

    /**
     * Returns null with no owner, a non-personal item or no loaded items; otherwise the stored
     * comment, provided a personal item of that subject is still present.
     */
    fun comment(state: NotificationSnapshot, item: NotificationItem) =
        if (state.owner.isBlank() || item.kind != "personal" || state.items.isEmpty()) null
        else state.items.find { it.subjectId == item.subjectId && it.kind == "personal" }
            ?.let { state.personalComments[item.subjectId] }

    fun body(state: NotificationSnapshot, item: NotificationItem) = comment(state, item)?.let { "${item.text}\n$it" } ?: item.text

    /**
     * Before emitting, personal items shadowed by a request are added to mergedPersonal and panel
     * entries that are no longer visible are dropped.
     */
    fun fire(old: NotificationSnapshot, now: Long): Pair<NotificationSnapshot, List<NotificationEmission>> {
        val requestSubjects = old.items.filter(::isRequest).map(NotificationItem::subjectId).toSet()
        val priorPersonalMerges = old.mergedPersonal +
            old.items.filter { it.kind == "personal" && it.subjectId in requestSubjects }.map(NotificationItem::generation)
        var next = old.copy(mergedPersonal = priorPersonalMerges)
        val visible = visible(next).map { it.generation }.toSet()
        next = next.copy(panel = next.panel.filter { it in visible })
        val emissions = mutableListOf<NotificationEmission>()
        // Personal items go first, then by kind and generation, so the order is stable between
        // calls.
        val due = scheduled(next).filter { it.dueAtMs <= now }.sortedWith(compareBy({ if (it.kind == "personal") 0 else 1 }, { it.kind }, { it.generation }))
        due.forEach { item ->
            val last = lastOccurrence(next, item.generation)
            // On a repeat, plannable personal or request items are skipped because they show once
            // per generation. Items whose subject has a pending non-move attempt wait. Any other
            // repeat needs a repeatAt at or before now.
            if (last != null) {
                if (item.canPlan && (item.kind == "personal" || isRequest(item))) return@forEach
                if (next.attempts.any { it.item.subjectId == item.subjectId && it.action != "move" && it.phase != "conflict" }) return@forEach
                if ((next.repeatAt[item.generation] ?: return@forEach) > now) return@forEach
            }
            // The first emission is occurrence 0 and each repeat is one above the highest
            // recorded; scheduledAtMs reports repeatAt for repeats and the due time otherwise.
            val occurrence = last?.plus(1) ?: 0L
            val overdue = last?.let { next.repeatAt[item.generation] } ?: item.dueAtMs
            // Sound plays at most once per 30 seconds per subject, and the Long.MIN_VALUE / 2
            // default keeps the subtraction from overflowing. Example: a signal at 10_000 and now
            // 35_000 give 25_000, so no sound. next changes inside the loop, so a second item of
            // the same subject stays silent.
            val emitted = now - (next.subjectSignals[item.subjectId] ?: (Long.MIN_VALUE / 2)) >= 30_000
            val openPanel = item.kind == "personal" || isRequest(item)
            next = next.copy(
                occurrences = next.occurrences + item.key(occurrence),
                openedGenerations = next.openedGenerations + item.generation,
                dismissed = next.dismissed - item.generation,
                panel = if (openPanel) (next.panel + item.generation).distinct() else next.panel,
                subjectSignals = if (emitted) next.subjectSignals + (item.subjectId to now) else next.subjectSignals,
                repeatAt = next.repeatAt + (item.generation to nextRepeat(now, item.timezone, next.morningMinutes, next.eveningMinutes)),
                deliveredAt = next.deliveredAt + (item.generation to now),
                keepTrayAt = next.keepTrayAt - item.generation,
            )
            emissions += NotificationEmission(
                item = item,
                occurrence = occurrence,
                sound = emitted,
                openPanel = openPanel,
                scheduledAtMs = overdue,
            )
        }
        return next to emissions
    }

    /**
     * Returns the largest number after the last colon among entries prefixed with the generation
     * and a colon, or null if there are none.
     */
    fun lastOccurrence(state: NotificationSnapshot, generation: String): Long? =
        state.occurrences.filter { it.startsWith("$generation:") }.mapNotNull { it.substringAfterLast(':').toLongOrNull() }.maxOrNull()

    fun prepareRepeats(state: NotificationSnapshot, now: Long): NotificationSnapshot {
        var repeatAt = state.repeatAt
        var deliveredAt = state.deliveredAt
        scheduled(state).forEach { item ->
            lastOccurrence(state, item.generation)?.let { last ->
                deliveredAt = deliveredAt + (item.generation to (deliveredAt[item.generation] ?: (item.dueAtMs + last * 3_600_000).coerceAtMost(now)))
                val baseline = repeatAt[item.generation] ?: nextRepeat(
                    deliveredAt[item.generation]!!,
                    item.timezone,
                    state.morningMinutes,
                    state.eveningMinutes,
                )
                // An overdue baseline moves to now, or to the next morning at night; a future one
                // stays.
                repeatAt = repeatAt + (item.generation to maxOf(
                    baseline,
                    if (baseline <= now) outsideNight(now, item.timezone, state.morningMinutes, state.eveningMinutes) else baseline,
                ))
            }
        }
        return state.copy(repeatAt = repeatAt, deliveredAt = deliveredAt)
    }

    /**
     * Earliest wake time for fire, or null when nothing is scheduled. Items due in the future
     * count at their due time, and due items never emitted count at one second from now. Emitted
     * items count at their repeat time, but no earlier than the retry time and one second from
     * now, or sixty seconds while a non-move attempt is pending.
     */
    fun nextAt(state: NotificationSnapshot, now: Long): Long? =
        scheduled(state).minOfOrNull { item ->
            if (item.dueAtMs > now) item.dueAtMs
            else if (lastOccurrence(state, item.generation) == null) now + 1_000
            else maxOf(
                state.repeatAt[item.generation] ?: nextRepeat(
                    state.deliveredAt[item.generation] ?: now,
                    item.timezone,
                    state.morningMinutes,
                    state.eveningMinutes,
                ),
                state.repeatRetryAfter[item.generation] ?: 0L,
                now + if (state.attempts.any { it.item.subjectId == item.subjectId && it.action != "move" && it.phase != "conflict" }) 60_000 else 1_000,
            )
        }

    fun nextRepeat(now: Long, zone: String, morning: Int, evening: Int): Long =
        outsideNight(now + 3_600_000, zone, morning, evening)

    // Keeps a time between morning and evening as is, otherwise moves it to the next morning.
    private fun outsideNight(at: Long, zone: String, morning: Int, evening: Int): Long {
        // morning and evening are minutes since midnight, so 480 is 08:00; values of 1440 or more
        // make LocalTime.of throw.
        val date = Instant.ofEpochMilli(at).atZone(ZoneId.of(zone))
        val start = LocalTime.of(morning / 60, morning % 60)
        val end = LocalTime.of(evening / 60, evening % 60)
        // When evening is before morning, the awake window wraps past midnight; equal values leave
        // no awake time at all.
        val awake = date.toLocalTime().let { if (end < start) it < end || it >= start else it < end && it >= start }
        if (awake) return date.toInstant().toEpochMilli()
        // With 08:00 to 22:00, 06:00 maps to 08:00 the same day and 23:30 to 08:00 the next day.
        val day = if (date.toLocalTime() < start) date.toLocalDate() else date.toLocalDate().plusDays(1)
        return day.atTime(start).atZone(date.zone).toInstant().toEpochMilli()
    }

    /**
     * defer clears dismissed, so the copy afterwards must add the generation back; an unknown
     * generation leaves the state unchanged.
     */
    fun dismiss(state: NotificationSnapshot, generation: String, now: Long = System.currentTimeMillis()): NotificationSnapshot =
        state.items.find { it.generation == generation }
            ?.let { item -> defer(state, generation, nextRepeat(now, item.timezone, state.morningMinutes, state.eveningMinutes)) }
            ?.copy(openedGenerations = state.openedGenerations + generation, dismissed = state.dismissed + generation)
            ?: state

    fun closePanel(state: NotificationSnapshot, generation: String? = null) =
        state.copy(panel = if (generation == null) emptyList() else state.panel - generation)

    /**
     * Throws if canMove fails or if the subject's latest non-conflict attempt is not a move.
     */
    fun move(
        old: NotificationSnapshot,
        item: NotificationItem,
        target: Long,
        id: String,
        keepTray: Boolean = false,
        createdAt: Long = 0,
    ): NotificationSnapshot {
        require(canMove(old, item))
        val blocker = old.attempts.lastOrNull { it.item.subjectId == item.subjectId && it.phase != "conflict" }
        check(blocker == null || blocker.action == "move") { "Сначала проверьте результат предыдущей команды" }
        // When an attempt is in flight, the new one chains to it and waits: its base item assumes
        // that success, taking the attempt's id as generation and each version plus one. success
        // later compares these guesses with the server's versions.
        val unknown = old.attempts.firstOrNull { it.item.subjectId == item.subjectId && it.phase == "unknown" }
        val base = unknown?.let {
            it.item.copy(
                generation = it.id,
                taskVersion = it.item.taskVersion + 1,
                planVersion = it.item.planVersion + 1,
                reminderVersion = it.item.reminderVersion + 1,
            )
        } ?: blocker?.item ?: item
        val predecessor = unknown?.id
        val attempt = NotificationAttempt(id, old.owner, base.copy(personalComment = null), target, phase = if (predecessor == null) "unsent" else "waiting", predecessor = predecessor, createdAtMs = createdAt)
        // Attempt ids and the item's generation are cleared from timers and the panel. Unsent,
        // waiting and conflicted attempts of the subject are replaced, so only in-flight ones
        // remain.
        val generations = old.attempts.filter { it.item.subjectId == item.subjectId }.map { it.id }.toSet() + item.generation
        return old.copy(
            attempts = old.attempts.filterNot { it.item.subjectId == item.subjectId && it.phase in setOf("unsent", "waiting", "conflict") } + attempt,
            panel = old.panel - generations,
            statusText = "Ожидает синхронизации",
            localRepeats = old.localRepeats - generations,
            repeatAt = old.repeatAt - generations,
            keepTrayAt = (old.keepTrayAt - generations) + if (keepTray) mapOf(id to item.dueAtMs) else emptyMap(),
            repeatRetryAfter = old.repeatRetryAfter - generations,
            planProjections = old.planProjections + (item.subjectId to NotificationPlanProjection(id, item.subjectId, item.teamId, target, createdAt, base.taskVersion, base.planVersion)),
        )
    }

    /**
     * Marks the attempt as sent with its result unknown, so a later move chains onto it.
     */
    fun sending(state: NotificationSnapshot, id: String) = state.copy(attempts = state.attempts.map { if (it.id == id) it.copy(phase = "unknown") else it })

    fun success(state: NotificationSnapshot, id: String, version: Long, plan: Long, reminder: Long): NotificationSnapshot {
        val attempt = state.attempts.firstOrNull { it.id == id } ?: return state
        // Chained attempts become unsent only when their guessed versions match the server's
        // exactly; otherwise they become conflicts.
        val remaining = state.attempts.filterNot { it.id == id }.map { candidate ->
            if (candidate.predecessor == id) {
                val exact = candidate.item.taskVersion == version && candidate.item.planVersion == plan && candidate.item.reminderVersion == reminder
                candidate.copy(phase = if (exact) "unsent" else "conflict")
            } else candidate
        }
        // Accept, or submit on a self task, drops every item of the subject instead of only the
        // attempt's own item.
        val isAcceptedPlan = attempt.action == "accept" || attempt.action == "submit" && attempt.item.selfTask == true
        // Example: an item at taskVersion 3 confirmed with 4 takes the attempt id and target,
        // while one already synced at 5 is kept.
        val items = if (attempt.action == "move") {
            state.items.map { item ->
                if (item.subjectId == attempt.item.subjectId && item.kind == attempt.item.kind && item.generation in setOf(attempt.item.generation, id) &&
                    item.taskVersion <= version && item.planVersion <= plan && item.reminderVersion <= reminder
                ) {
                    item.copy(
                        generation = id,
                        dueAtMs = requireNotNull(attempt.targetAtMs),
                        taskVersion = version,
                        planVersion = plan,
                        reminderVersion = reminder,
                    )
                } else item
            }
        } else {
            state.items.filterNot { it.generation == attempt.item.generation || isAcceptedPlan && it.subjectId == attempt.item.subjectId }
        }
        // The projection is confirmed only when this attempt created it; projections of chained
        // attempts that are now in conflict are dropped.
        val projections = if (attempt.action == "move" && state.planProjections[attempt.item.subjectId]?.commandId == id) {
            state.planProjections + (attempt.item.subjectId to state.planProjections.getValue(attempt.item.subjectId).copy(
                taskVersion = version,
                planVersion = plan,
                confirmed = true,
            ))
        } else state.planProjections
        val keptProjections = projections.filterNot { (_, projection) -> remaining.any { it.id == projection.commandId && it.phase == "conflict" } }
        return state.copy(
            attempts = remaining,
            items = items,
            dismissed = state.dismissed + attempt.item.generation,
            panel = state.panel - attempt.item.generation,
            statusText = when {
                remaining.any { it.phase == "conflict" } -> "Перенос не применён: версии изменились. Выберите время заново."
                remaining.isEmpty() -> null
                else -> "Ожидает синхронизации"
            },
            personalComments = state.personalComments.filterKeys { subject -> items.any { it.subjectId == subject && it.kind == "personal" } },
            actionErrors = state.actionErrors - attempt.item.generation,
            planProjections = keptProjections,
        ).let { synced ->
            val effective = effective(synced).map { it.generation }.toSet()
            // The panel keeps only generations in effective, which ignores local snoozes and tray
            // holds.
            synced.copy(panel = synced.panel.filter { it in effective })
        }
    }

    /**
     * Marks the attempt and the attempts chained directly to it as conflicts and drops their
     * projections; an unknown id changes nothing.
     */
    fun conflict(state: NotificationSnapshot, id: String): NotificationSnapshot {
        val attempt = state.attempts.firstOrNull { it.id == id } ?: return state
        // A rejected move reopens the panel for its original item while the server still lists it
        // and it was not dismissed.
        val restoreMove = attempt.action == "move" && attempt.item.generation !in state.dismissed &&
            state.items.any { it.generation == attempt.item.generation }
        return state.copy(
            attempts = state.attempts.map { if (it.id == id || it.predecessor == id) it.copy(phase = "conflict") else it },
            panel = if (restoreMove) (state.panel + attempt.item.generation).distinct() else state.panel,
            planProjections = state.planProjections.filterNot { (_, projection) ->
                projection.commandId == id || state.attempts.any { it.id == projection.commandId && it.predecessor == id }
            },
            statusText = "Действие не применено: задача или напоминание изменились. Черновик сохранён; проверьте актуальное состояние.",
        )
    }

    /**
     * Example: clickedAt 1_000 with 1h gives 3_601_000. tomorrow uses the next local date at
     * morning, parsed as a time text like 08:00. date requires selected, and unknown actions
     * throw.
     */
    fun target(action: String, clickedAt: Long, zone: String, morning: String, selected: LocalDateTime? = null): Long = when (action) {
        "15m" -> clickedAt + 15 * 60_000
        "1h" -> clickedAt + 60 * 60_000
        "3h" -> clickedAt + 3 * 60 * 60_000
        "tomorrow" -> Instant.ofEpochMilli(clickedAt).atZone(ZoneId.of(zone)).toLocalDate().plusDays(1).atTime(LocalTime.parse(morning)).atZone(ZoneId.of(zone)).toInstant().toEpochMilli()
        "date" -> requireNotNull(selected).atZone(ZoneId.of(zone)).toInstant().toEpochMilli()
        else -> error("Unknown reminder action")
    }
}
