// Stand-in for the RuStore push SDK (ru.rustore.sdk:pushclient), which the package registry does not serve.
// Only the members the app calls. No RuStore service or push server runs here: push is reported available
// with a token of the stand-in's own, and a message comes only when the host delivers one to the app's service.
package ru.rustore.sdk.core.tasks

/** A result that arrives once; listeners added after it arrived are called at once. */
class Task<T> internal constructor() {
    private var done = false
    private var value: T? = null
    private var failure: Throwable? = null
    private val successes = mutableListOf<(T) -> Unit>()
    private val failures = mutableListOf<(Throwable) -> Unit>()

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply {
        synchronized(this) { if (!done) { successes += listener; return this } }
        @Suppress("UNCHECKED_CAST")
        if (failure == null) listener(value as T)
    }

    fun addOnFailureListener(listener: (Throwable) -> Unit): Task<T> = apply {
        synchronized(this) { if (!done) { failures += listener; return this } }
        failure?.let(listener)
    }

    internal fun succeed(result: T) {
        synchronized(this) { done = true; value = result }
        successes.forEach { it(result) }
    }

    internal fun fail(error: Throwable) {
        synchronized(this) { done = true; failure = error }
        failures.forEach { it(error) }
    }

    companion object {
        fun <T> succeeded(result: T): Task<T> = Task<T>().also { it.succeed(result) }
        fun <T> failed(error: Throwable): Task<T> = Task<T>().also { it.fail(error) }
    }
}
