/*
 * Makes routeProfile a (UserProfile) -> Any? function reference; invoke returns Unit after routing
 * the profile through the receiver it was built with.
 */
package ru.elmevio.task.viewmodel

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.elmevio.task.model.UserProfile

/**
 * The receiver is typed Any, so a wrong type fails at invoke, not at construction.
 */
internal class RestoreSessionRouteProfileReference(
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
