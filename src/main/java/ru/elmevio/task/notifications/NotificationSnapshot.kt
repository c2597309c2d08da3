/*
 * Holds one immutable, serializable record of notification state: identity strings, items and
 * attempts, id sets, id-to-number maps, two minute settings and plan projections. Every property
 * has a default, so an empty constructor call or a decode with missing keys still yields a
 * complete record.
 */
package ru.elmevio.task.notifications

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * When kotlinx.serialization decodes input lacking installation or installationProof, their
 * defaults run again and give fresh random values: a UUID string, and a 72-character proof joined
 * from two UUID strings.
 */
@Serializable
data class NotificationSnapshot(
    val owner: String = "",
    val binding: String = "",
    val installation: String = UUID.randomUUID().toString(),
    val installationProof: String = UUID.randomUUID().toString() + UUID.randomUUID().toString(),
    val items: List<NotificationItem> = emptyList(),
    val attempts: List<NotificationAttempt> = emptyList(),
    val occurrences: Set<String> = emptySet(),
    val openedGenerations: Set<String> = emptySet(),
    val dismissed: Set<String> = emptySet(),
    val panel: List<String> = emptyList(),
    val subjectSignals: Map<String, Long> = emptyMap(),
    val error: String? = null,
    val incoming: Set<String> = emptySet(),
    val placed: Set<String> = emptySet(),
    val personalComments: Map<String, String> = emptyMap(),
    val actionErrors: Map<String, String> = emptyMap(),
    val localRepeats: Map<String, Long> = emptyMap(),
    val mergedPersonal: Set<String> = emptySet(),
    val repeatAt: Map<String, Long> = emptyMap(),
    val deliveredAt: Map<String, Long> = emptyMap(),
    val keepTrayAt: Map<String, Long> = emptyMap(),
    val repeatRetryAfter: Map<String, Long> = emptyMap(),
    val morningMinutes: Int = 9 * 60,
    val eveningMinutes: Int = 18 * 60,
    val planProjections: Map<String, NotificationPlanProjection> = emptyMap(),
    val statusText: String? = null,
)
