/*
 * Which navigation icon the top bar shows: none, search or back.
 */
package ru.elmevio.task.ui

internal enum class TopBarNavigationIcon {
    NONE,
    SEARCH,
    BACK,
}
