/*
 * Suspending lambda that returns the negation of its Boolean argument.
 */
package ru.elmevio.task.ui

private val InvertFlag: suspend (Boolean) -> Boolean = { flag -> !flag }
