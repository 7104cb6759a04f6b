/*
 * Runs a friend-challenge feature on Firestore and reports every result to the caller through the
 * reply callback as a JSONObject holding "rooms", "room" or "error". Each room is stored at
 * friendChallenges/{code}, with a members subcollection keyed by uid. Each user also keeps an
 * index of joined rooms at friendUsers/{uid}/rooms. The action method is the only public entry
 * point: it checks the session, validates the input and dispatches the request. After a join or
 * check-in succeeds the room is opened again, and after leaving the list is reloaded, so the
 * caller always receives fresh data. deleteMemberships clears both sides of every membership for a
 * user.
 */
package com.alnerio.app

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Source
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class FriendChallenges(private val uid: String, private val reply: (JSONObject) -> Unit) {
    /**
     * These are getters rather than stored values, so the Firestore instance and references are
     * looked up again on each access.
     */
    private val db get() = FirebaseFirestore.getInstance()
    private val rooms get() = db.collection("friendChallenges")
    private val mine get() = db.collection("friendUsers").document(uid).collection("rooms")

    private fun signedIn(): Boolean {
        val user = FirebaseAuth.getInstance().currentUser
        // The current user must exist, must not be anonymous and must match the uid given to this
        // instance; anonymous sessions are rejected.
        return user != null && user.uid == uid && !user.isAnonymous
    }

    // Traduce el código de error de Firestore a un mensaje para el usuario.
    private fun fail(error: Exception? = null) {
        // A null error, or any exception that is not a FirebaseFirestoreException, falls through
        // to the generic message.
        val message = when ((error as? FirebaseFirestoreException)?.code) {
            FirebaseFirestoreException.Code.PERMISSION_DENIED ->
                "No se pudo guardar: el reto puede haber terminado o ya has registrado el día (UTC). Actualiza el reto."
            FirebaseFirestoreException.Code.UNAVAILABLE ->
                "Sin conexión. No se ha confirmado ningún cambio; vuelve a intentarlo."
            else -> "No se pudo completar la operación. Comprueba el código, la conexión y vuelve a intentarlo."
        }
        reply(JSONObject().put("error", message))
    }

    fun action(action: String, data: JSONObject) {
        // When the session does not match, the request is dropped and reply is never called.
        if (!signedIn()) return
        val code = data.optString("code").trim().uppercase()
        // After trimming and uppercasing, the code must be exactly 32 hex characters; list and
        // create skip this check because they take no code.
        if (action !in listOf("list", "create") && !code.matches(Regex("[A-F0-9]{32}"))) {
            reply(JSONObject().put("error", "El código debe tener 32 letras y números. Copia solo el código de invitación."))
            return
        }
        when (action) {
            "list" -> list()
            "create", "join" -> data.optString("alias").trim().let {
                // The alias length is checked after trimming, so "  a  " counts as 1 character and
                // is rejected.
                if (it.length !in 2..24) {
                    reply(JSONObject().put("error", "Escribe un alias de 2 a 24 caracteres.")); return
                }
                // A UUID string has 36 characters; removing its 4 dashes leaves 32 hex digits, so
                // a created code passes the same regex on later joins.
                join(if (action == "create") UUID.randomUUID().toString()
                    .replace("-", "").uppercase() else code, it, action == "create")
            }
            "open" -> open(code)
            "leave" -> db.batch().delete(rooms.document(code).collection("members").document(uid))
                .delete(mine.document(code)).commit()
                .addOnSuccessListener { if (signedIn()) list() }.addOnFailureListener(::fail)
            "checkin" -> checkin(code)
            else -> return
        }
    }

    private fun list() {
        // Source.SERVER bypasses the cache, so an offline device gets an error instead of stale
        // rooms.
        mine.get(Source.SERVER).addOnSuccessListener { snapshot ->
            if (!signedIn()) return@addOnSuccessListener
            val values = JSONArray()
            snapshot.documents.forEach { values.put(JSONObject()
                .put("code", it.id).put("title", it.getString("title"))) }
            reply(JSONObject().put("rooms", values))
        }.addOnFailureListener(::fail)
    }

    private fun join(code: String, alias: String, create: Boolean) {
        // Both documents are read before any write, as Firestore transactions require reads to
        // come first.
        db.runTransaction { transaction ->
            val room = rooms.document(code)
            val roomSnapshot = transaction.get(room)
            val member = room.collection("members").document(uid)
            val memberSnapshot = transaction.get(member)
            // These exceptions are not Firestore exceptions, so the user sees the generic message.
            if (!create && !roomSnapshot.exists()) throw IllegalStateException("Código no encontrado")
            if (create && roomSnapshot.exists()) throw IllegalStateException("Código duplicado")
            if (create) transaction.set(room, mapOf("title" to "Tres días, un equipo",
                "createdAt" to FieldValue.serverTimestamp()))
            // Rejoining as an existing member writes nothing, so the score and alias are kept.
            if (!memberSnapshot.exists()) {
                transaction.set(member, mapOf("alias" to alias, "score" to 0,
                    "joinedAt" to FieldValue.serverTimestamp(), "lastCheckin" to null))
                transaction.set(mine.document(code), mapOf("title" to "Tres días, un equipo"))
            }
        }.addOnSuccessListener { if (signedIn()) open(code) }.addOnFailureListener(::fail)
    }

    private fun open(code: String) {
        val room = rooms.document(code)
        room.get(Source.SERVER).addOnSuccessListener { roomSnapshot ->
            val createdAt = roomSnapshot.getTimestamp("createdAt")
            // A missing room, or one whose createdAt is still unset, gets the generic error.
            if (!roomSnapshot.exists() || createdAt == null) { fail(); return@addOnSuccessListener }
            room.collection("members").get(Source.SERVER).addOnSuccessListener { snapshot ->
                if (!signedIn()) return@addOnSuccessListener
                // Whole UTC days since the epoch: 86,400,000 ms is one day, and integer division
                // drops the time of day.
                val today = System.currentTimeMillis() / 86_400_000L
                val members = JSONArray()
                // Members are sorted by score from highest to lowest; a missing score counts as 0.
                snapshot.documents.sortedByDescending { it.getLong("score") ?: 0L }.forEach {
                    val checkin = it.getTimestamp("lastCheckin")?.toDate()?.time
                    members.put(JSONObject()
                        .put("alias", it.getString("alias"))
                        .put("score", it.getLong("score") ?: 0L)
                        .put("me", it.id == uid)
                        .put("today", checkin != null && checkin / 86_400_000L == today))
                }
                // endsAt is createdAt plus 604,800,000 ms, which is 7 days.
                reply(JSONObject().put("room", JSONObject()
                    .put("code", code)
                    .put("title", roomSnapshot.getString("title"))
                    .put("endsAt", createdAt.toDate().time + 604_800_000L)
                    .put("members", members)))
            }.addOnFailureListener(::fail)
        }.addOnFailureListener(::fail)
    }

    private fun checkin(code: String) {
        val member = rooms.document(code).collection("members").document(uid)
        db.runTransaction { transaction ->
            val snapshot = transaction.get(member)
            if (!snapshot.exists()) throw IllegalStateException("No eres participante")
            val score = snapshot.getLong("score") ?: 0L
            val last = snapshot.getTimestamp("lastCheckin")?.toDate()?.time
            // A member can check in at most 3 times and at most once per UTC day. Returning early
            // writes nothing, but the room is still reopened. Today is measured by the device
            // clock, while lastCheckin is stored as a server timestamp.
            if (score >= 3 || (last != null && last / 86_400_000L == System.currentTimeMillis() / 86_400_000L)) return@runTransaction
            transaction.update(member, mapOf("score" to score + 1,
                "lastCheckin" to FieldValue.serverTimestamp()))
        }.addOnSuccessListener { if (signedIn()) open(code) }.addOnFailureListener(::fail)
    }

    companion object {
        // Borra todas las membresías del usuario, tanto su lista como su entrada en cada reto.
        fun deleteMemberships(uid: String): Task<Void> {
            val db = FirebaseFirestore.getInstance()
            return db.collection("friendUsers").document(uid).collection("rooms")
                .get(Source.SERVER).continueWithTask { task ->
                    if (!task.isSuccessful) throw task.exception ?: IllegalStateException("Sin conexión")
                    val memberships = task.result.documents
                    // Cada membresía produce dos borrados en el lote.
                    Tasks.whenAll(memberships.chunked(200).map { chunk ->
                        db.batch().apply {
                            // Each membership adds two deletes, so a chunk of 200 gives 400
                            // writes, under Firestore's limit of 500 per batch. whenAll completes
                            // only after every batch finishes, and the batches run in no fixed
                            // order.
                            chunk.forEach { value ->
                                delete(value.reference)
                                delete(db.collection("friendChallenges").document(value.id)
                                    .collection("members").document(uid))
                            }
                        }.commit()
                    })
                }
        }
    }
}
