/*
 * Wraps one authorization answer as a zero-argument function object. Its fields go to
 * answerAuthorization in declaration order, item and mode first, and the result comes back as
 * Any?.
 */
package ru.elmevio.task.notifications

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Calls [answerAuthorization] for one reminder page: sends the confirmed answer of the page's mode.
 */
class AnswerAuthorizationAction(
    @JvmField val item: NotificationItem,
    @JvmField val mode: String,
    @JvmField val runtime: NotificationRuntime,
    @JvmField val binding: String,
    @JvmField val live: Boolean,
    @JvmField val scope: CoroutineScope,
    @JvmField val livePage: State<Pair<String, String>>,
    @JvmField val busy: MutableState<Boolean>,
    @JvmField val localError: MutableState<String?>,
    @JvmField val liveRevision: State<Long>
) : Function0<Any?> {
    /**
     * mode is fixed when the object is built, so the answer belongs to the page this instance was
     * made for, while the holders still carry current state.
     */
    public override fun invoke(): Any? {
        return answerAuthorization(
            this.item,
            this.mode,
            this.runtime,
            this.binding,
            this.live,
            this.scope,
            this.livePage,
            this.busy,
            this.localError,
            this.liveRevision
        )
    }
}
