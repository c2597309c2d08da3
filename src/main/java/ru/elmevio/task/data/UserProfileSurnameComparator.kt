/*
 * Orders user profiles alphabetically by surname, case-insensitively, by comparing lowercased
 * surnames.
 */
package ru.elmevio.task.data

import java.util.Comparator

import ru.elmevio.task.model.UserProfile

class UserProfileSurnameComparator : Comparator<UserProfile> {
    override fun compare(left: UserProfile, right: UserProfile): Int =
        compareValues(left.surname.lowercase(), right.surname.lowercase())
}
