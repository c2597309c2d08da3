/*
 * Lists three bottom navigation choices: none, home and back.
 */
package ru.elmevio.task.viewmodel

enum class BottomNavigationAction {
    NONE,
    HOME,
    BACK,
}
