/*
 * Immutable value holding surname, phone and a nullable birthday, with value-based equality.
 */
package ru.elmevio.task.team

data class NormalizedProfileDraft(
    val surname: String,
    val phone: String,
    val birthday: String?,
)
