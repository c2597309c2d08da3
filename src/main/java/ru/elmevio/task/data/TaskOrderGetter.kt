/*
 * Exposes Task.order as a property reference object whose get casts its receiver to Task.
 */
package ru.elmevio.task.data

import kotlin.jvm.internal.PropertyReference1Impl

import ru.elmevio.task.model.Task

internal object TaskOrderGetter : PropertyReference1Impl(Task::class.java, "order", "getOrder()J", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as Task).order
    }
}
