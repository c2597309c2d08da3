/*
 * Lists four roles with a label; executor and acceptor are single and required, the others not.
 */
package ru.elmevio.task.ui

internal enum class CreationRole(val label: String, val multiple: Boolean, val required: Boolean) {
    EXECUTOR("Исполнитель", false, true),
    ACCEPTOR("Принимает", false, true),
    AUTHORIZER("Согласует", true, false),
    OBSERVER("Наблюдает", true, false),
}
