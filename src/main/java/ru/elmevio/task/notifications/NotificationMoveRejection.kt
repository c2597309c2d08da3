/*
 * Lists the reasons a notification move can be refused. Each constant carries the fixed Russian
 * text shown to the user.
 */
package ru.elmevio.task.notifications

/** Fixed Russian recovery reasons. */
enum class NotificationMoveRejection(val message: String) {
    SESSION_CHANGED(
        "Аккаунт изменился. Откройте напоминание в текущем аккаунте.",
    ),
    UNAVAILABLE(
        "Напоминание больше недоступно. Откройте актуальное напоминание.",
    ),
    /**
     * Tells the user to cancel, check the current data and reopen «Другое»; their choice is kept.
     */
    VERSION_CHANGED(
        "Задача или напоминание изменились. Выбор сохранён. Нажмите «Отмена», проверьте актуальные данные и заново откройте «Другое».",
    ),
    NOT_ALLOWED(
        "Перенос недоступен по текущим правам. Выбор сохранён; закройте окно через «Отмена» и проверьте актуальную задачу.",
    ),
    /**
     * Says an earlier command's unknown result is retried with that same command, not a new one.
     */
    PREVIOUS_COMMAND(
        "Сначала проверьте результат предыдущей команды. Выбор сохранён; неизвестный результат повторяется прежней командой.",
    ),
    WRITE_BUSY(
        "Запись занята другой командой в карточке. Завершите её или дождитесь результата, затем повторите «Сохранить». Выбор сохранён.",
    ),
    /**
     * Covers failing to durably store the command on the phone; the user may press «Сохранить»
     * again.
     */
    STORAGE_FAILED(
        "Не удалось надёжно сохранить команду на телефоне. Выбор сохранён; попробуйте «Сохранить» ещё раз.",
    ),
}
