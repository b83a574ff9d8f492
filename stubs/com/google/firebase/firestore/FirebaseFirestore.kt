// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is served by no registry
// here): a small in-memory document database with the calls that WolfRepository makes.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.time.Instant

class FirebaseFirestore private constructor() {
    /** Every document by its full path ("profiles/abc", "profiles/abc/notifications/xyz"). */
    private val documents = LinkedHashMap<String, Map<String, Any?>>()
    private var lastWrite = Instant.EPOCH

    fun collection(path: String) = CollectionReference(this, path)

    @Synchronized
    internal fun read(path: String): Map<String, Any?>? = documents[path]

    /** The documents directly inside a collection, in document id order. */
    @Synchronized
    internal fun readCollection(path: String): List<DocumentSnapshot> = documents
        .filterKeys { it.substringBeforeLast('/') == path }
        .map { (key, data) -> DocumentSnapshot(key.substringAfterLast('/'), data) }
        .sortedBy { it.id }

    @Synchronized
    internal fun write(path: String, data: Any, merge: Boolean) {
        // The server's clock stamps each write; no two writes share a time.
        lastWrite = maxOf(Instant.now(), lastWrite.plusNanos(1_000))
        val now = Timestamp.of(lastWrite)
        val fields = FieldMapper.toFields(data).mapValues { (_, value) -> if (value is FieldValue) now else value }
        // Merging replaces each top-level field whole, unlike Firestore, whose merge also merges
        // nested maps.
        documents[path] = if (merge) documents[path].orEmpty() + fields else fields
    }

    @Synchronized
    internal fun delete(path: String) {
        documents.remove(path)
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(firestore, "$path/$name")

    fun set(data: Any): Task<Void> = set(data, SetOptions(merge = false))

    fun set(data: Any, options: SetOptions): Task<Void> {
        firestore.write(path, data, options.merge)
        // The write is done in memory before this returns, so the task is already complete, unlike
        // Firestore's.
        return Tasks.forResult(null)
    }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, firestore.read(path)))

    fun delete(): Task<Void> {
        firestore.delete(path)
        return Tasks.forResult(null)
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val order: Pair<String, Direction>? = null,
    private val maxCount: Long? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun copy(
        filters: List<(Map<String, Any?>) -> Boolean> = this.filters,
        order: Pair<String, Direction>? = this.order,
        maxCount: Long? = this.maxCount,
    ) = Query(firestore, path, filters, order, maxCount)

    fun whereEqualTo(field: String, value: Any?): Query = copy(filters = filters + { it[field] == value })

    fun whereArrayContains(field: String, value: Any): Query =
        copy(filters = filters + { (it[field] as? List<*>)?.contains(value) == true })

    /**
     * A second orderBy replaces the first here, where Firestore adds it as a further sort key.
     */
    fun orderBy(field: String, direction: Direction): Query = copy(order = field to direction)

    /**
     * A limit of zero gives no documents here, where Firestore rejects any limit that is not
     * positive.
     */
    fun limit(limit: Long): Query = copy(maxCount = limit)

    fun get(): Task<QuerySnapshot> {
        var found = firestore.readCollection(path).filter { document -> filters.all { it(document.data!!) } }
        order?.let { (field, direction) ->
            // As in Firestore, ordering by a field leaves out the documents that lack it.
            found = found.filter { it.get(field) != null }.sortedWith { a, b -> FieldMapper.compare(a.get(field), b.get(field)) }
            if (direction == Direction.DESCENDING) found = found.reversed()
        }
        maxCount?.let { found = found.take(it.toInt()) }
        return Tasks.forResult(QuerySnapshot(found))
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(id: String) = DocumentReference(firestore, "$path/$id")

    /** Stores the data under a new random id. */
    fun add(data: Any): Task<DocumentReference> {
        val id = (1..20).map { ID_CHARS.random() }.joinToString("")
        document(id).set(data)
        return Tasks.forResult(document(id))
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class DocumentSnapshot internal constructor(val id: String, internal val data: Map<String, Any?>?) {
    fun exists() = data != null

    fun get(field: String): Any? = data?.get(field)

    /**
     * This and the two getters below give null for a field of another type, where Firestore
     * throws.
     */
    fun getString(field: String) = get(field) as? String

    fun getBoolean(field: String) = get(field) as? Boolean

    fun getTimestamp(field: String) = get(field) as? Timestamp

    fun <T> toObject(valueType: Class<T>): T? = data?.let { FieldMapper.toObject(it, valueType) }
}

class SetOptions internal constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge() = SetOptions(merge = true)
    }
}

/** A value that the database fills in when it writes the document. */
class FieldValue private constructor() {
    companion object {
        @JvmStatic
        fun serverTimestamp() = FieldValue()
    }
}
