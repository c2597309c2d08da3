/*
 * Exposes routeProfile as a one-argument function reference, recording arity, receiver, owner
 * class, name and JVM signature in FunctionReferenceImpl so reflection can describe it.
 */
package ru.elmevio.task.viewmodel

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.elmevio.task.model.UserProfile

/**
 * Wraps routeProfile as a one-argument function. The receiver is cast only when invoked.
 */
internal class LoginRouteProfileReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    ElmevioTaskViewModel::class.java,
    "routeProfile",
    "routeProfile(Lru/elmevio/task/model/UserProfile;)V",
    0,
), (UserProfile) -> Any? {
    override fun invoke(p1: UserProfile) {
        (this.receiver as ElmevioTaskViewModel).routeProfile(p1)
    }
}
