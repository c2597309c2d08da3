/*
 * Two-state mode for the task composer: idle or active.
 */
package ru.elmevio.task.ui

internal enum class TaskComposerMode { IDLE, ACTIVE }
