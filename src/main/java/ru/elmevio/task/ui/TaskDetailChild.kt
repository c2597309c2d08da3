/*
 * Lists the child editors a task card can open.
 */
package ru.elmevio.task.ui

enum class TaskDetailChild { OBSERVERS, ASSIGNEE, ACCEPTOR, AUTHORIZERS, DELEGATE, PRIVACY, PLAN }
