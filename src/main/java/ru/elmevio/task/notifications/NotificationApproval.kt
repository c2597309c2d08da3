/*
 * Decides what a tray tap on an authorization, completion or acceptance notification does. Each
 * public entry fixes the item kind, action and JSON payload, then runs one shared check order:
 * binding and owner, a single item of that generation and kind, a pending non-conflict attempt on
 * the same subject, task version, completion eligibility, then connectivity. A matching pending
 * attempt yields Retry instead of a new Save.
 */
package ru.elmevio.task.notifications

internal object NotificationApproval {
    fun decide(
        state: NotificationSnapshot,
        binding: String,
        generation: String,
        version: Long,
        online: Boolean,
    ): ApprovalTap = decideAction(
        state,
        binding,
        generation,
        version,
        online,
        "authorization",
        "authorize",
        "{\"approved\":true}",
    )

    fun complete(
        state: NotificationSnapshot,
        binding: String,
        generation: String,
        version: Long,
        online: Boolean,
    ): ApprovalTap = decideAction(
        state,
        binding,
        generation,
        version,
        online,
        "personal",
        "submit",
        "{}",
    )

    /**
     * Only accept and return pass; any other mode is ignored before any state is checked.
     */
    fun acceptance(
        state: NotificationSnapshot,
        binding: String,
        generation: String,
        version: Long,
        online: Boolean,
        action: String,
    ): ApprovalTap =
        if (action !in setOf("accept", "return")) ApprovalTap.Ignore
        else decideAction(
            state,
            binding,
            generation,
            version,
            online,
            "acceptance",
            action,
            "{}",
        )

    private fun decideAction(
        state: NotificationSnapshot,
        binding: String,
        generation: String,
        version: Long,
        online: Boolean,
        kind: String,
        action: String,
        payload: String,
    ): ApprovalTap {
        if (binding != state.binding || state.owner.isBlank()) return ApprovalTap.Ignore
        val item = state.items
            .singleOrNull { it.generation == generation && it.kind == kind }
            ?: return ApprovalTap.Ignore
        // An earlier attempt on the same subject blocks a new command unless its phase is
        // conflict.
        val attempt = state.attempts.firstOrNull {
            it.item.subjectId == item.subjectId && it.phase != "conflict"
        }
        if (attempt != null) {
            // A retry needs the same owner, generation, action and payload; for example, a pending
            // accept followed by a return tap on that subject is rejected.
            val sameRetry = attempt.owner == state.owner &&
                attempt.item.generation == generation &&
                attempt.action == action &&
                attempt.payload == payload
            return if (sameRetry) {
                ApprovalTap.Retry
            } else {
                ApprovalTap.Reject("Сначала проверьте результат предыдущей команды в Elmevio.")
            }
        }
        if (item.taskVersion != version) {
            return ApprovalTap.Reject(
                "Задача изменилась. Откройте Elmevio и проверьте актуальное состояние.",
            )
        }
        // Only submit checks these flags; a tracking item is rejected with the time-entry message
        // even when canComplete is true.
        if (
            action == "submit" &&
                (!item.canComplete || item.tracking)
        ) {
            return ApprovalTap.Reject(
                if (item.tracking) "Нужно ввести фактическое время выполнения в Elmevio."
                else "Выполнение сейчас недоступно. Проверьте права и согласование в Elmevio.",
            )
        }
        if (!online) {
            return ApprovalTap.Reject(
                "Нет интернета. Подключитесь и повторите действие.",
            )
        }
        return ApprovalTap.Save(item)
    }
}
