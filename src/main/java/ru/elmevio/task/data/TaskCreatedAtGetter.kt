/*
 * Exposes Task.createdAt as a property reference object; get casts its receiver to Task, so any
 * other receiver fails.
 */
package ru.elmevio.task.data

import kotlin.jvm.internal.PropertyReference1Impl

import ru.elmevio.task.model.Task

internal object TaskCreatedAtGetter :
    PropertyReference1Impl(Task::class.java, "createdAt", "getCreatedAt()Ljava/util/Date;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as Task).createdAt
    }
}
