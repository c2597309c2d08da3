/*
 * Selector lambda that maps a UserProfile to its uid.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.model.UserProfile

private val UserUidProperty: (UserProfile) -> String = { user -> user.uid }
