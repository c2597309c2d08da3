/*
 * Tracks which of two stages date entry is in.
 */
package ru.elmevio.task.ui

enum class TaskDateInputStep { DATE, TIME }
