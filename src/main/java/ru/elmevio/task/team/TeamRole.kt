/*
 * Team roles, each tied to its wire string.
 */
package ru.elmevio.task.team

enum class TeamRole(val wireValue: String) {
    ADMIN("admin"),
    LEADER("leader");

    companion object {
        /**
         * Exact, case-sensitive match; unknown strings give null.
         */
        fun fromWireValue(value: String): TeamRole? = entries.firstOrNull { it.wireValue == value }
    }
}
