/*
 * Holds version-check settings: the latest and minimum version codes, the latest version name, a
 * download URL, an update message and a force flag.
 */
package ru.elmevio.task.model

data class VersionConfig(
    val latestVersionCode: Int,
    val minimumVersionCode: Int,
    val latestVersionName: String,
    val downloadUrl: String,
    val updateMessage: String,
    val forceUpdate: Boolean
)
