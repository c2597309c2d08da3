// Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore is not served by
// the registry). Own code written from the app's callers (data/FirebaseRepository): an in-memory
// document store keyed by path, with field-equality queries, snapshot listeners that fire on the main
// thread whenever what they watch changes, read-then-write transactions and batched writes. Writes
// are applied at once, as by a server that is always reachable, so snapshots are never from cache.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.Date

class FirebaseFirestore internal constructor() {
    private val documents = mutableMapOf<String, Map<String, Any?>>()
    private val registrations = mutableListOf<SnapshotRegistration<*>>()
    private var lastServerTime = Timestamp(0, 0)

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun batch(): WriteBatch = WriteBatch(this)

    /** Runs [updateFunction] with the store locked; its writes apply only if it returns normally. */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> = synchronized(this) {
        // The function runs exactly once, on the calling thread; Firestore runs it off the main
        // thread and may run it again when documents it read change before the commit.
        val transaction = Transaction(this)
        try {
            val result = updateFunction.apply(transaction)
            apply(transaction.writes)
            Tasks.forResult(result)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    internal fun snapshot(path: String): DocumentSnapshot = synchronized(this) {
        DocumentSnapshot(path, documents[path])
    }

    internal fun query(collectionPath: String, filters: List<Pair<String, Any?>>): QuerySnapshot = synchronized(this) {
        QuerySnapshot(
            documents.entries
                .filter { (path, data) ->
                    path.substringBeforeLast('/') == collectionPath &&
                        filters.all { (field, value) -> data.containsKey(field) && data[field] == stored(value, null) }
                }
                .sortedBy { it.key }
                .map { DocumentSnapshot(it.key, it.value) },
        )
    }

    /** Applies all [writes] or, when one cannot be applied, none; then tells the listeners. */
    internal fun commit(writes: List<Write>): Task<Void> = synchronized(this) {
        try {
            apply(writes)
            Tasks.forResult<Void>(null)
        } catch (e: FirebaseFirestoreException) {
            Tasks.forException(e)
        }
    }

    internal fun <T> listen(read: () -> T, key: (T) -> Any?, listener: EventListener<T>): ListenerRegistration =
        synchronized(this) {
            SnapshotRegistration(read, key, listener).also {
                registrations += it
                it.refresh()
            }
        }

    private fun apply(writes: List<Write>) {
        val missing = writes.firstOrNull { it is Write.Update && writes.none { w -> w is Write.Set && w.path == it.path } && it.path !in documents }
        if (missing != null) {
            throw FirebaseFirestoreException("No document to update: ${missing.path}", FirebaseFirestoreException.Code.NOT_FOUND)
        }
        for (write in writes) {
            when (write) {
                is Write.Set -> documents[write.path] = write.data.mapValues { stored(it.value, null) }
                is Write.Update -> {
                    val current = documents.getValue(write.path)
                    documents[write.path] = current + write.fields.mapValues { stored(it.value, current[it.key]) }
                }
                is Write.Delete -> documents.remove(write.path)
            }
        }
        registrations.forEach { it.refresh() }
    }

    /** The value as the store keeps it: server values resolved, dates as Timestamps, integers as Long. */
    private fun stored(value: Any?, current: Any?): Any? = when (value) {
        is FieldValue.ServerTimestamp -> serverTime()
        is FieldValue.ArrayUnion -> {
            val existing = (current as? List<*>).orEmpty()
            existing + value.elements.map { stored(it, null) }.filter { it !in existing }.distinct()
        }
        is Date -> Timestamp(value)
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is List<*> -> value.map { stored(it, null) }
        else -> value
    }

    // Server timestamps never repeat, as the commit times of successive writes.
    private fun serverTime(): Timestamp {
        // Each server timestamp gets its own later time, even two fields in one write, whereas
        // Firestore gives every server timestamp in a commit the same commit time.
        val now = Timestamp.now()
        lastServerTime = if (now > lastServerTime) now else {
            val nanos = lastServerTime.nanoseconds + 1_000
            if (nanos < 1_000_000_000) Timestamp(lastServerTime.seconds, nanos) else Timestamp(lastServerTime.seconds + 1, 0)
        }
        return lastServerTime
    }

    internal sealed class Write(val path: String) {
        class Set(path: String, val data: Map<String, Any?>) : Write(path)
        class Update(path: String, val fields: Map<String, Any?>) : Write(path)
        class Delete(path: String) : Write(path)
    }

    private inner class SnapshotRegistration<T>(
        private val read: () -> T,
        private val key: (T) -> Any?,
        private val listener: EventListener<T>,
    ) : ListenerRegistration {
        @Volatile private var removed = false
        private var lastKey: Any? = this

        // Called with the store locked; delivers on the main thread, as Firestore does.
        fun refresh() {
            val snapshot = read()
            val snapshotKey = key(snapshot)
            if (snapshotKey == lastKey) return
            lastKey = snapshotKey
            TaskExecutors.MAIN_THREAD.execute { if (!removed) listener.onEvent(snapshot, null) }
        }

        override fun remove() {
            removed = true
            synchronized(this@FirebaseFirestore) { registrations -= this }
        }
    }

    companion object {
        /**
         * Usable without an initialized FirebaseApp, unlike Firestore's getInstance, which throws
         * IllegalStateException when there is no default app.
         */
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}
