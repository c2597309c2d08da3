/*
 * Holds the company and account settings screens as one fixed, read-only set.
 */
package ru.elmevio.task.viewmodel

internal val settingsScreens = setOf(AppScreen.COMPANY_SETTINGS, AppScreen.ACCOUNT_SETTINGS)
