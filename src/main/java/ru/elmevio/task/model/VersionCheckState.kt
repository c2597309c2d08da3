/*
 * Holds an immutable snapshot of a version check, which by default starts as CHECKING with no
 * config and nothing dismissed.
 */
package ru.elmevio.task.model

data class VersionCheckState(
    val status: VersionCheckStatus = VersionCheckStatus.CHECKING,
    val config: VersionConfig? = null,
    val optionalUpdateDismissed: Boolean = false
)
