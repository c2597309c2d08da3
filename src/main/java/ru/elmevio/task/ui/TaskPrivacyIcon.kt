/*
 * An enum with exactly two icon states, OPEN and CROSSED.
 */
package ru.elmevio.task.ui

enum class TaskPrivacyIcon { OPEN, CROSSED }
