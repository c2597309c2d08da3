/*
 * Makes routeProfile usable as a (UserProfile) -> Any? function reference; the
 * FunctionReferenceImpl arguments record its arity of 1, receiver, owner class, name and JVM
 * signature.
 */
package ru.elmevio.task.viewmodel

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.elmevio.task.model.UserProfile

/**
 * Bound to routeProfile. The receiver must be a ElmevioTaskViewModel, or invoke throws
 * ClassCastException.
 */
internal class CreateCompanyRouteProfileReference(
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
