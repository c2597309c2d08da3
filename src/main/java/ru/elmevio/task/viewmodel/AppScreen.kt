/*
 * Lists thirteen screen states, from loading and sign-in through company setup to tasks.
 */
package ru.elmevio.task.viewmodel

enum class AppScreen {
    LOADING,
    LOGIN,
    REGISTER,
    COMPANY_CHOICE,
    CREATE_COMPANY,
    JOIN_COMPANY,
    USER_PROFILE,
    USERS,
    TASKS,
    COMPANY_SETTINGS,
    ACCOUNT_SETTINGS,
    HELP,
    BLOCKED,
}
