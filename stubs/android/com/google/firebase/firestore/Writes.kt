// Stand-ins for Transaction, WriteBatch, FieldValue and FirebaseFirestoreException of
// firebase-firestore (not served by the registry): writes gathered and then applied all together by
// the FirebaseFirestore stand-in, and the server values it resolves. Own code written from the callers.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException

class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val writes = mutableListOf<FirebaseFirestore.Write>()

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    fun get(documentRef: DocumentReference): DocumentSnapshot = firestore.snapshot(documentRef.path)

    fun set(documentRef: DocumentReference, data: Map<String, Any?>): Transaction =
        apply { writes += FirebaseFirestore.Write.Set(documentRef.path, data) }

    fun update(documentRef: DocumentReference, field: String, value: Any?): Transaction =
        apply { writes += FirebaseFirestore.Write.Update(documentRef.path, mapOf(field to value)) }
}

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = mutableListOf<FirebaseFirestore.Write>()

    fun set(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch =
        apply { writes += FirebaseFirestore.Write.Set(documentRef.path, data) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch =
        apply { writes += FirebaseFirestore.Write.Update(documentRef.path, data) }

    fun commit(): Task<Void> = firestore.commit(writes.toList())
}

/** Values resolved by the store when a write is applied. */
abstract class FieldValue internal constructor() {
    internal object ServerTimestamp : FieldValue()
    internal class ArrayUnion(val elements: List<Any?>) : FieldValue()

    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestamp

        @JvmStatic
        fun arrayUnion(vararg elements: Any?): FieldValue = ArrayUnion(elements.toList())
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    /**
     * Only four codes exist here, while the real enum carries every gRPC status, ABORTED and
     * INVALID_ARGUMENT among them.
     */
    enum class Code { DEADLINE_EXCEEDED, NOT_FOUND, PERMISSION_DENIED, UNAVAILABLE }
}
