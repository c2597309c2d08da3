/*
 * Lets each command string succeed once and passes a copy of the seen set to persist after every
 * new one.
 */
package ru.elmevio.task.ui

class ArchiveHapticReceipt(
    initial: Set<String> = emptySet(),
    private val persist: (Set<String>) -> Unit = {}
) {
    private val seen = initial.toMutableSet()

    fun consume(command: String?): Boolean {
        // Null and repeated commands return false without calling persist.
        if (command == null || !seen.add(command)) return false
        persist(seen.toSet())
        return true
    }
}
