// Stand-ins for DocumentSnapshot, QuerySnapshot, SnapshotMetadata, MetadataChanges, EventListener and
// ListenerRegistration of firebase-firestore (not served by the registry): read-only views of the
// FirebaseFirestore stand-in's documents with the typed getters the app calls. Own code.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

class DocumentSnapshot internal constructor(
    internal val path: String,
    internal val data: Map<String, Any?>?,
) {
    val id: String get() = path.substringAfterLast('/')

    /** The store is the server, so nothing it answers comes from a cache. */
    val metadata: SnapshotMetadata = SnapshotMetadata(isFromCache = false)

    fun exists(): Boolean = data != null

    /**
     * Reads a top-level key only; Firestore's get takes a dotted field path into nested maps.
     */
    fun get(field: String): Any? = data?.get(field)

    fun getString(field: String): String? = get(field) as String?

    fun getBoolean(field: String): Boolean? = get(field) as Boolean?

    fun getLong(field: String): Long? = (get(field) as Number?)?.toLong()

    fun getTimestamp(field: String): Timestamp? = get(field) as Timestamp?
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class SnapshotMetadata internal constructor(val isFromCache: Boolean)

enum class MetadataChanges { EXCLUDE, INCLUDE }

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}
