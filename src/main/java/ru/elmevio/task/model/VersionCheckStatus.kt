/*
 * Lists the five outcomes a version check can hold, with CHECKING as the default in the version
 * check state.
 */
package ru.elmevio.task.model

enum class VersionCheckStatus {
    CHECKING,
    UP_TO_DATE,
    OPTIONAL_UPDATE,
    REQUIRED_UPDATE,
    UNAVAILABLE
}
