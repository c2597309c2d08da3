// Stand-ins for CollectionReference, Query and DocumentReference of firebase-firestore (not served
// by the registry): paths into the in-memory store of the FirebaseFirestore stand-in, with the reads,
// writes, equality filters and snapshot listeners the app calls. Own code written from the callers.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>>,
) {
    fun whereEqualTo(field: String, value: Any?): Query = Query(firestore, path, filters + (field to value))

    /**
     * Returns an already completed task; Firestore completes get() only once the read comes back.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(firestore.query(path, filters))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen({ firestore.query(path, filters) }, { it.documents.map { d -> d.path to d.data } }, listener)
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path, emptyList()) {

    /** A reference with a new random id, as Firestore makes them on the client. */
    fun document(): DocumentReference = document((1..20).map { ID_CHARS.random() }.joinToString(""))

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val reference = document()
        return reference.set(data).onSuccessTask { Tasks.forResult(reference) }
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class DocumentReference internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.snapshot(path))

    fun set(data: Map<String, Any?>): Task<Void> = firestore.commit(listOf(FirebaseFirestore.Write.Set(path, data)))

    fun update(data: Map<String, Any?>): Task<Void> = firestore.commit(listOf(FirebaseFirestore.Write.Update(path, data)))

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun delete(): Task<Void> = firestore.commit(listOf(FirebaseFirestore.Write.Delete(path)))

    /**
     * Both overloads ignore metadataChanges; with INCLUDE, Firestore would also report snapshots
     * in which only metadata, such as pending writes settling, has changed.
     */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        addSnapshotListener(MetadataChanges.EXCLUDE, listener)

    // Every snapshot comes from the store itself, so metadata never changes on its own.
    fun addSnapshotListener(metadataChanges: MetadataChanges, listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.listen({ firestore.snapshot(path) }, { it.data }, listener)
}
