/*
 * Keeps a bounded, persisted capture of notification trace events, with identifiers replaced by
 * salted hashes. State is loaded once through read at construction and written back through write
 * after each change, and each public method is synchronized on the instance. start opens a capture
 * window of CAPTURE_MS, record appends events only while that window is active, and export
 * serializes the data together with the drop counters. expire wipes data older than RETAIN_MS, or
 * dated after the current time, whenever active, stop or export runs.
 */
package ru.elmevio.task.notifications

import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.json.Json

internal class NotificationTrace(
    private val read: () -> String?,
    private val write: (String?) -> Unit,
    private val utc: () -> Long,
    private val elapsed: () -> Long
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Stored data that is missing or cannot be decoded falls back to a fresh default.
     */
    private var data = runCatching { read()?.let { json.decodeFromString<NotificationTraceData>(it) } }.getOrNull()
        ?: NotificationTraceData()

    @Synchronized
    fun start(foreground: Boolean = false) {
        // A new salt for each capture means hashes from different captures cannot be matched with
        // each other.
        data = NotificationTraceData(
            salt = java.util.UUID.randomUUID().toString(),
            startUtcMs = utc(),
            startElapsedMs = elapsed(),
            untilUtcMs = utc() + CAPTURE_MS
        )
        save()
        record(NotificationTraceStage.ENABLED, foreground = foreground)
    }

    @Synchronized
    fun stop() {
        expire()
        // Recording stops, but the events stay exportable until retention runs out.
        data = data.copy(untilUtcMs = 0)
        save()
    }

    @Synchronized
    fun clear() {
        data = NotificationTraceData()
        write(null)
    }

    @Synchronized
    fun active(): Boolean {
        expire()
        // Both clocks must agree. For example, a capture started at elapsed 1,000 ends at elapsed
        // 901,000 even if the wall clock was set back, and a negative elapsed difference also ends
        // it.
        return data.untilUtcMs > utc() && (elapsed() - data.startElapsedMs in 0 until CAPTURE_MS)
    }

    @Synchronized
    fun record(
        stage: NotificationTraceStage,
        key: String? = null,
        run: String? = null,
        foreground: Boolean = false,
        result: NotificationTraceResult = NotificationTraceResult.NONE,
        targetUtcMs: Long? = null
    ) {
        if (!active()) return
        val event = NotificationTraceEvent(
            utc(), elapsed(), stage, key.opaque(), run.opaque(), foreground, result, targetUtcMs
        )
        // When full, evict the oldest non-critical event; if all are critical, only a critical event replaces the oldest
        val full = data.events.size >= MAX_EVENTS
        val donor = if (full) data.events.indexOfFirst { !critical(it.stage) } else -1
        // This is true only when a critical event is evicted to make room for a new critical one.
        val dropCritical = full && donor < 0 && critical(event.stage)
        val events = when {
            !full -> data.events + event
            donor >= 0 -> data.events.filterIndexed { index, _ -> index != donor } + event
            critical(event.stage) -> data.events.drop(1) + event
            else -> data.events
        }
        data = data.copy(
            events = events,
            droppedEvents = data.droppedEvents + if (full) 1 else 0,
            droppedCriticalEvents = data.droppedCriticalEvents + if (dropCritical) 1 else 0
        )
        save()
    }

    // Salted SHA-256, truncated to 8 bytes of hex, so raw identifiers never reach the trace
    private fun String?.opaque(): String? = this?.let {
        // Eight bytes in hex give a 16-character id.
        MessageDigest.getInstance("SHA-256").digest("${data.salt}|$it".toByteArray())
            .take(8).joinToString("") { byte -> "%02x".format(byte) }
    }

    @Synchronized
    fun export(): String {
        expire()
        return json.encodeToString(NotificationTraceExport.serializer(), NotificationTraceExport(
            active = active(),
            startedUtcMs = data.startUtcMs.takeIf { data.salt.orEmpty().isNotEmpty() },
            captureUntilUtcMs = data.untilUtcMs.takeIf { it > 0 },
            exportedUtcMs = utc(),
            droppedEvents = data.droppedEvents,
            droppedCriticalEvents = data.droppedCriticalEvents,
            events = data.events
        ))
    }

    private fun expire() {
        // Clears when the capture started RETAIN_MS or more ago, or when the clock now reads
        // earlier than its start; for example, exactly 86,400,000 ms after start is already
        // outside the range.
        if (data.salt.orEmpty().isNotEmpty() && (utc() - data.startUtcMs !in 0 until RETAIN_MS)) clear()
    }

    private fun save() {
        // Only a started capture is persisted; clear writes null directly instead.
        if (data.salt.orEmpty().isNotEmpty()) write(json.encodeToString(NotificationTraceData.serializer(), data))
    }

    companion object {
        const val CAPTURE_MS = 15 * 60_000L
        const val RETAIN_MS = 24 * 60 * 60_000L
        const val MAX_EVENTS = 512
        private fun critical(stage: NotificationTraceStage) = stage in setOf(
            NotificationTraceStage.SDK_CALLBACK,
            NotificationTraceStage.INCOMING_COMMITTED,
            NotificationTraceStage.MOVE_REQUESTED,
            NotificationTraceStage.MOVE_COMMITTED,
            NotificationTraceStage.MOVE_REJECTED,
            NotificationTraceStage.ALARM_SCHEDULED_EXACT,
            NotificationTraceStage.ALARM_SCHEDULED_INEXACT,
            NotificationTraceStage.ALARM_CANCELLED,
            NotificationTraceStage.ALARM_FAILED,
            NotificationTraceStage.ALARM_RECEIVED,
            NotificationTraceStage.GENERATION_CHECKED,
            NotificationTraceStage.POST_ATTEMPT,
            NotificationTraceStage.POST_RETURNED,
            NotificationTraceStage.POST_BLOCKED,
            NotificationTraceStage.POST_FAILED
        )
    }
}
