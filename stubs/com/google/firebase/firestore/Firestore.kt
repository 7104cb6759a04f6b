// Stand-in for Cloud Firestore (a document server these machines lack): documents kept in memory
// for the process, by path, shared by every account, as the server would be.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.util.TreeMap

private typealias Store = TreeMap<String, Map<String, Any?>>

class FirebaseFirestore private constructor() {
    fun collection(path: String) = CollectionReference(path)

    fun batch() = WriteBatch()

    // The function runs at once; its writes land only if it returns, and a throw fails the task.
    fun <T> runTransaction(function: (Transaction) -> T): Task<T> = try {
        val transaction = Transaction()
        val result = function(transaction)
        transaction.writes.commit()
        Tasks.forResult(result)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    companion object {
        private val instance = FirebaseFirestore()
        // Fields of each document by its path; sorted, so a collection lists its documents by id.
        internal var store = Store()

        fun getInstance() = instance

        // Test control: forget every document.
        fun reset() = store.clear()
    }
}

// Writes wait here and are applied together on commit, all or none.
internal class Writes {
    val list = mutableListOf<(Store, Timestamp) -> Unit>()

    fun commit() {
        val copy = Store(FirebaseFirestore.store)
        val now = Timestamp.now()
        list.forEach { it(copy, now) }
        FirebaseFirestore.store = copy
    }
}

class WriteBatch internal constructor() {
    private val writes = Writes()

    fun delete(reference: DocumentReference) = apply { writes.list += { s, _ -> s.remove(reference.path) } }

    fun commit(): Task<Void> {
        writes.commit()
        return Tasks.forResult(null)
    }
}

class Transaction internal constructor() {
    internal val writes = Writes()

    fun get(reference: DocumentReference): DocumentSnapshot {
        // As in Firestore, every read of a transaction comes before its first write.
        check(writes.list.isEmpty()) { "Transactions require all reads to be executed before all writes." }
        return reference.snapshot()
    }

    fun set(reference: DocumentReference, data: Map<String, Any?>) =
        apply { writes.list += { s, now -> s[reference.path] = resolve(data, now) } }

    // Merges the fields into the document, which must exist.
    fun update(reference: DocumentReference, data: Map<String, Any?>) = apply {
        writes.list += { s, now ->
            s[reference.path] = (s[reference.path] ?: throw FirebaseFirestoreException(
                "No document to update: ${reference.path}", FirebaseFirestoreException.Code.NOT_FOUND)) +
                resolve(data, now)
        }
    }

    private fun resolve(data: Map<String, Any?>, now: Timestamp) =
        data.mapValues { if (it.value === FieldValue.TIMESTAMP) now else it.value }
}

class CollectionReference internal constructor(private val path: String) {
    fun document(id: String) = DocumentReference("$path/$id")

    // The collection's own documents, not those of its sub-collections.
    fun get(source: Source): Task<QuerySnapshot> = Tasks.forResult(QuerySnapshot(FirebaseFirestore.store.keys
        .filter { it.startsWith("$path/") && '/' !in it.substring(path.length + 1) }
        .map { DocumentReference(it).snapshot() }))
}

class DocumentReference internal constructor(internal val path: String) {
    fun collection(name: String) = CollectionReference("$path/$name")

    fun get(source: Source): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    internal fun snapshot() = DocumentSnapshot(this, FirebaseFirestore.store[path])
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val data: Map<String, Any?>?) {
    val id get() = reference.path.substringAfterLast('/')

    fun exists() = data != null

    fun getString(field: String) = data?.get(field) as String?

    fun getLong(field: String) = (data?.get(field) as Number?)?.toLong()

    fun getTimestamp(field: String) = data?.get(field) as Timestamp?
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

enum class Source { SERVER }

class FieldValue private constructor() {
    companion object {
        internal val TIMESTAMP = FieldValue()

        fun serverTimestamp() = TIMESTAMP
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND, PERMISSION_DENIED, UNAVAILABLE }
}
