/*
 * Immutable state for editing planning times: load, then edit the draft, submit it as pending, and
 * settle via loaded or failed.
 */
package ru.elmevio.task.model

data class PlanningTimesEditor(
    val saved: PlanningTimes? = null,
    val draft: PlanningTimes = PlanningTimes(),
    val pending: PlanningTimes? = null,
    val busy: Boolean = false,
    val error: String? = null,
) {
    val canEdit: Boolean get() = saved != null && !busy && pending == null
    val dirty: Boolean get() = saved != null && draft != saved

    fun edit(value: PlanningTimes): PlanningTimesEditor = if (canEdit)
        /**
         * canEdit ensures saved exists, and the draft keeps its version.
         */
        copy(draft = value.validated().copy(version = saved!!.version), error = null) else this

    fun submitting(): PlanningTimesEditor = if (!busy && saved != null)
        /**
         * A retry reuses the existing pending value.
         */
        copy(pending = pending ?: draft.copy(version = saved.version), busy = true, error = null) else this

    /**
     * A fresh load clears pending, busy and error.
     */
    fun loaded(value: PlanningTimes): PlanningTimesEditor = PlanningTimesEditor(saved = value.validated(), draft = value)
    fun failed(message: String, definitive: Boolean): PlanningTimesEditor =
        copy(pending = if (definitive) null else pending, busy = false, error = message)
}
