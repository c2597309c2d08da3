/*
 * Adapts a flow of Unit signals into a call of the supplied callback, once for each emitted value.
 */
package ru.elmevio.task.ui

import kotlinx.coroutines.flow.FlowCollector

internal class AccountDeletedCollector(
    private val onAccountDeleted: () -> Unit,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        onAccountDeleted()
    }
}
