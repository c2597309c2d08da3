/*
 * Orders join requests alphabetically by surname, ignoring case by lowercasing both surnames
 * before comparing.
 */
package ru.elmevio.task.data

import java.util.Comparator

import ru.elmevio.task.model.JoinRequest

class JoinRequestSurnameComparator : Comparator<JoinRequest> {
    override fun compare(left: JoinRequest, right: JoinRequest): Int =
        compareValues(left.surname.lowercase(), right.surname.lowercase())
}
