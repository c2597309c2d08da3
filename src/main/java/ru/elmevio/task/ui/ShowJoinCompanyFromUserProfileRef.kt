/*
 * Each invocation calls showJoinCompany exactly once on receiver, the view model that was passed
 * to the constructor, and returns Unit.
 */
package ru.elmevio.task.ui

import ru.elmevio.task.viewmodel.ElmevioTaskViewModel

/**
 * Calls showJoinCompany, the same view model method as ShowJoinCompanyRef.
 */
private class ShowJoinCompanyFromUserProfileRef(private val receiver: ElmevioTaskViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.showJoinCompany()
}
