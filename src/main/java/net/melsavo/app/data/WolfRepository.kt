/*
 * Wraps Cloud Firestore reads and writes for profiles, likes, mutual matches ("moots"), blocks,
 * chats, messages, notifications and moderation reports behind suspend functions. Each public call
 * gets the database through connectedFirestore, which throws with a setup message when no instance
 * is available, and awaits each task so that failures reach callers as exceptions. Likes lead to
 * moots: likeProfile writes a directional like and, when the reverse like exists, creates the moot
 * document that mootIds later reads. openChat checks blockedIds, the peer's dmPrivacy and, for
 * "Solo moots", mootIds before writing the chat whose id chatIdFor derives from both users.
 * sendMessage then refreshes that same chat document's preview fields, which chats() reads.
 */
package net.melsavo.app.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await
import net.melsavo.app.model.ChatPreview
import net.melsavo.app.model.DirectMessage
import net.melsavo.app.model.SafetyReport
import net.melsavo.app.model.SocialNotification
import net.melsavo.app.model.WolfProfile

class WolfRepository {
    /**
     * Returns null instead of throwing when getInstance() fails, so isConnected can report a
     * missing Firebase setup without an exception.
     */
    private fun firestore(): FirebaseFirestore? = runCatching {
        FirebaseFirestore.getInstance()
    }.getOrNull()

    /**
     * Calls getInstance on every read because nothing is cached, so the result reflects the
     * current Firebase setup each time.
     */
    val isConnected get() = firestore() != null

    /**
     * Merges the profile's serialized fields into the document keyed by profile.id, so fields
     * absent from the serialized object stay untouched.
     */
    suspend fun saveProfile(profile: WolfProfile) {
        connectedFirestore()
            .collection("profiles")
            .document(profile.id)
            .set(profile, SetOptions.merge())
            .await()
    }

    suspend fun updateSocialSettings(
        userId: String,
        discord: String,
        twitter: String,
        instagram: String,
        telegram: String,
        dmPrivacy: String,
        linksPrivacy: String
    ) {
        // Handles are trimmed before storing, while both privacy values are stored as given. Merge
        // leaves every other profile field, such as moderation fields, as it was.
        connectedFirestore()
            .collection("profiles")
            .document(userId)
            .set(
                mapOf(
                    "discord" to discord.trim(),
                    "twitter" to twitter.trim(),
                    "instagram" to instagram.trim(),
                    "telegram" to telegram.trim(),
                    "dmPrivacy" to dmPrivacy,
                    "linksPrivacy" to linksPrivacy
                ),
                SetOptions.merge()
            )
            .await()
    }

    /**
     * Ban and kick share moderationStatus but use separate reason keys. For example, ban then kick
     * leaves moderationStatus "kicked" with the earlier banReason still stored.
     */
    suspend fun banProfile(profileId: String, reason: String) {
        connectedFirestore()
            .collection("profiles")
            .document(profileId)
            .set(mapOf("moderationStatus" to "banned", "banReason" to reason), SetOptions.merge())
            .await()
    }

    suspend fun kickProfile(profileId: String, reason: String) {
        connectedFirestore()
            .collection("profiles")
            .document(profileId)
            .set(mapOf("moderationStatus" to "kicked", "kickReason" to reason), SetOptions.merge())
            .await()
    }

    /**
     * Removes only the profile document itself. Firestore does not delete subcollections with
     * their parent, so the profile's notifications subcollection is not removed by this call.
     */
    suspend fun deleteProfile(profileId: String) {
        connectedFirestore()
            .collection("profiles")
            .document(profileId)
            .delete()
            .await()
    }

    /**
     * Returns at most the 50 newest reports. Missing string fields become empty, a missing status
     * reads as "open", and a missing createdAt gives 0.
     */
    suspend fun reports(): List<SafetyReport> {
        return connectedFirestore()
            .collection("reports")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(50)
            .get()
            .await()
            .documents
            .map {
                // Profile reports fill targetId and chat reports fill chatId, so the field the
                // report did not use comes back as an empty string.
                SafetyReport(
                    id = it.id,
                    reporterId = it.getString("reporterId").orEmpty(),
                    targetId = it.getString("targetId").orEmpty(),
                    chatId = it.getString("chatId").orEmpty(),
                    reason = it.getString("reason").orEmpty(),
                    detail = it.getString("detail").orEmpty(),
                    status = it.getString("status") ?: "open",
                    createdAtMillis = it.getTimestamp("createdAt")?.toDate()?.time ?: 0L
                )
            }
    }

    /**
     * Reads the whole profiles collection in one query and overwrites each object's id with the
     * document key, so ids always match the keys used by the other calls.
     */
    suspend fun profiles(): List<WolfProfile> {
        return connectedFirestore()
            .collection("profiles")
            .get()
            .await()
            .documents
            .mapNotNull { document -> document.toObject(WolfProfile::class.java)?.copy(id = document.id) }
    }

    /**
     * Flattens the member lists of every moot containing the user and drops the user. For example,
     * moot members [a, b] queried for a give {b}. Non-string entries are ignored.
     */
    suspend fun mootIds(currentUserId: String): Set<String> {
        return connectedFirestore()
            .collection("moots")
            .whereArrayContains("memberIds", currentUserId)
            .get()
            .await()
            .documents
            .flatMap { document ->
                (document.get("memberIds") as? List<*>)
                    .orEmpty()
                    .filterIsInstance<String>()
            }
            .filter { it != currentUserId }
            .toSet()
    }

    /**
     * Blocks count in both directions, so two queries run. Ids the user blocked and ids that
     * blocked the user are united into one set.
     */
    suspend fun blockedIds(currentUserId: String): Set<String> {
        val firestore = connectedFirestore()
        val sent = firestore
            .collection("blocks")
            .whereEqualTo("fromId", currentUserId)
            .get()
            .await()
            .documents
            .mapNotNull { it.getString("toId") }
        val incoming = firestore
            .collection("blocks")
            .whereEqualTo("toId", currentUserId)
            .get()
            .await()
            .documents
            .mapNotNull { it.getString("fromId") }
        return (sent + incoming).toSet()
    }

    /**
     * Reads the 20 newest notifications written by addNotification, and treats a missing read flag
     * as unread.
     */
    suspend fun notifications(currentUserId: String): List<SocialNotification> {
        return connectedFirestore()
            .collection("profiles")
            .document(currentUserId)
            .collection("notifications")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(20)
            .get()
            .await()
            .documents
            .map {
                SocialNotification(
                    id = it.id,
                    title = it.getString("title").orEmpty(),
                    body = it.getString("body").orEmpty(),
                    createdAtMillis = it.getTimestamp("createdAt")?.toDate()?.time ?: 0L,
                    read = it.getBoolean("read") ?: false
                )
            }
    }

    suspend fun likeProfile(currentUserId: String, targetUserId: String) {
        // require throws IllegalArgumentException with this message, so nothing is written for a
        // self-like.
        require(currentUserId != targetUserId) { "No puedes darte like a ti misme." }
        val firestore = connectedFirestore()
        // The forward id marks this like, and the reverse id is the target's like of the current
        // user. For example, a liking b writes likes/a_b and then looks for likes/b_a.
        val likeId = relationId(currentUserId, targetUserId)
        val reverseLikeId = relationId(targetUserId, currentUserId)

        firestore.collection("likes").document(likeId).set(
            mapOf(
                "fromId" to currentUserId,
                "toId" to targetUserId,
                "createdAt" to FieldValue.serverTimestamp()
            ),
            SetOptions.merge()
        ).await()

        // The reverse like is read only after the user's own like is stored, so the moot check
        // runs against a stored forward like.
        val reverseLike = firestore.collection("likes").document(reverseLikeId).get().await()
        if (reverseLike.exists()) {
            // Moots use the sorted pair id, the same id chatIdFor gives the pair's chat. For
            // example, ("b", "a") becomes "a_b".
            val mootId = chatIdFor(currentUserId, targetUserId)
            val memberIds = listOf(currentUserId, targetUserId).sorted()
            firestore.collection("moots")
                .document(mootId)
                .set(
                    mapOf(
                        "memberIds" to memberIds,
                        "createdAt" to FieldValue.serverTimestamp()
                    ),
                    SetOptions.merge()
                )
                .await()
            // Each call that finds a reverse like adds a notification for both users, and liking
            // again after a moot adds two more.
            addNotification(currentUserId, "Nuevo moot", "El like fue mutuo. Ya pod\u00e9is hablar.")
            addNotification(targetUserId, "Nuevo moot", "El like fue mutuo. Ya pod\u00e9is hablar.")
        } else {
            // Without a mutual like, only the target is notified.
            addNotification(targetUserId, "Nuevo like", "A alguien le ha gustado tu perfil.")
        }
    }

    suspend fun chats(currentUserId: String): List<ChatPreview> {
        val firestore = connectedFirestore()
        // Loads every profile so that each chat's peer id can be resolved to a display name in
        // memory.
        val profilesById = profiles().associateBy { it.id }
        return firestore
            .collection("chats")
            .whereArrayContains("memberIds", currentUserId)
            .orderBy("updatedAt", Query.Direction.DESCENDING)
            .get()
            .await()
            .documents
            .map { document ->
                val memberIds = (document.get("memberIds") as? List<*>)
                    .orEmpty()
                    .filterIsInstance<String>()
                // The peer is the first member who is not the current user. If there is none,
                // peerId is empty, the lookup misses and the title falls back to "DM".
                val peerId = memberIds.firstOrNull { it != currentUserId }.orEmpty()
                val peer = profilesById[peerId]
                ChatPreview(
                    id = document.id,
                    title = peer?.displayName ?: "DM",
                    subtitle = document.getString("lastMessage")?.ifBlank { "Sin mensajes todav\u00eda" } ?: "Sin mensajes todav\u00eda",
                    peerId = peerId
                )
            }
    }

    suspend fun openChat(currentUserId: String, otherUserId: String): String {
        // The three checks reject blank ids and self-chats before any read.
        require(currentUserId.isNotBlank()) { "Inicia sesi\u00f3n para abrir DMs." }
        require(otherUserId.isNotBlank()) { "Perfil inv\u00e1lido." }
        require(currentUserId != otherUserId) { "No puedes abrir un DM contigo misme." }
        val firestore = connectedFirestore()
        val otherProfile = firestore
            .collection("profiles")
            .document(otherUserId)
            .get()
            .await()
            .toObject(WolfProfile::class.java)
        // Uses blockedIds, so a block made by either side prevents the chat.
        require(otherUserId !in blockedIds(currentUserId)) { "No se puede abrir DM con una cuenta bloqueada." }
        val privacy = otherProfile?.dmPrivacy ?: "Todos"
        val areMoots = otherUserId in mootIds(currentUserId)
        val canOpen = when (privacy) {
            "Todos" -> true
            "Solo moots" -> areMoots
            else -> false
        }
        require(canOpen) { "Esta persona no acepta DMs seg\u00fan su privacidad." }
        // Both users get the same sorted id, so either side opening the chat reuses one document
        // instead of creating a second one.
        val chatId = chatIdFor(currentUserId, otherUserId)
        // Reopening a chat keeps its last message and creation time.
        val existing = firestore.collection("chats").document(chatId).get().await()
        // Keeps the stored createdAt when there is one, and uses a server timestamp only on the
        // first open. updatedAt is refreshed on every open, which moves the chat to the top of
        // chats().
        firestore.collection("chats")
            .document(chatId)
            .set(
                mapOf(
                    "memberIds" to listOf(currentUserId, otherUserId).sorted(),
                    "lastMessage" to (existing.getString("lastMessage") ?: ""),
                    "createdAt" to (existing.getTimestamp("createdAt") ?: FieldValue.serverTimestamp()),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
            .await()
        return chatId
    }

    /**
     * Messages are returned oldest first by server sentAt. A message without a timestamp gets
     * sentAtMillis 0.
     */
    suspend fun messages(chatId: String): List<DirectMessage> {
        return connectedFirestore()
            .collection("chats")
            .document(chatId)
            .collection("messages")
            .orderBy("sentAt", Query.Direction.ASCENDING)
            .get()
            .await()
            .documents
            .map {
                DirectMessage(
                    id = it.id,
                    chatId = chatId,
                    senderId = it.getString("senderId").orEmpty(),
                    text = it.getString("text").orEmpty(),
                    sentAtMillis = it.getTimestamp("sentAt")?.toDate()?.time ?: 0L
                )
            }
    }

    /**
     * Text is trimmed before it is validated and stored, so whitespace-only input is rejected with
     * this message.
     */
    suspend fun sendMessage(chatId: String, senderId: String, text: String) {
        val trimmed = text.trim()
        require(trimmed.isNotBlank()) { "Escribe un mensaje." }
        val firestore = connectedFirestore()

        firestore.collection("chats")
            .document(chatId)
            .collection("messages")
            .add(
                mapOf(
                    "senderId" to senderId,
                    "text" to trimmed,
                    "sentAt" to FieldValue.serverTimestamp()
                )
            )
            .await()

        // Updates lastMessage and updatedAt, which chats() shows as the subtitle and uses for
        // ordering.
        firestore.collection("chats")
            .document(chatId)
            .set(
                mapOf(
                    "lastMessage" to trimmed,
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
            .await()
    }

    /**
     * Profile reports carry targetId and start with status "open", which resolveReport later
     * replaces. The detail text is trimmed and the reason is stored as given.
     */
    suspend fun reportProfile(
        reporterId: String,
        targetId: String,
        reason: String,
        detail: String = ""
    ) {
        require(reporterId.isNotBlank()) { "Inicia sesi\u00f3n para reportar." }
        require(targetId.isNotBlank()) { "Perfil inv\u00e1lido." }
        require(reporterId != targetId) { "No puedes reportarte a ti misme." }
        connectedFirestore()
            .collection("reports")
            .add(
                mapOf(
                    "reporterId" to reporterId,
                    "targetId" to targetId,
                    "reason" to reason,
                    "detail" to detail.trim(),
                    "status" to "open",
                    "createdAt" to FieldValue.serverTimestamp()
                )
            )
            .await()
    }

    /**
     * Unlike reportProfile, this call does not compare the reporter with the chat, and it stores
     * chatId where reportProfile stores targetId.
     */
    suspend fun reportChat(
        reporterId: String,
        chatId: String,
        reason: String,
        detail: String = ""
    ) {
        require(reporterId.isNotBlank()) { "Inicia sesi\u00f3n para reportar." }
        require(chatId.isNotBlank()) { "DM inv\u00e1lido." }
        connectedFirestore()
            .collection("reports")
            .add(
                mapOf(
                    "reporterId" to reporterId,
                    "chatId" to chatId,
                    "reason" to reason,
                    "detail" to detail.trim(),
                    "status" to "open",
                    "createdAt" to FieldValue.serverTimestamp()
                )
            )
            .await()
    }

    /**
     * The block id is directional, so a blocking b and b blocking a are two separate documents.
     * blockedIds reads both directions.
     */
    suspend fun blockProfile(currentUserId: String, targetId: String) {
        require(currentUserId.isNotBlank()) { "Inicia sesi\u00f3n para bloquear." }
        require(targetId.isNotBlank()) { "Perfil inv\u00e1lido." }
        require(currentUserId != targetId) { "No puedes bloquearte a ti misme." }
        connectedFirestore()
            .collection("blocks")
            .document(relationId(currentUserId, targetId))
            .set(
                mapOf(
                    "fromId" to currentUserId,
                    "toId" to targetId,
                    "createdAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
            .await()
    }

    /**
     * Merges status "resolved" with a timestamp and leaves the other report fields as they are.
     */
    suspend fun resolveReport(reportId: String) {
        connectedFirestore()
            .collection("reports")
            .document(reportId)
            .set(
                mapOf(
                    "status" to "resolved",
                    "resolvedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
            .await()
    }

    // Same id for both users, whatever the argument order.
    private fun chatIdFor(currentUserId: String, otherUserId: String): String {
        return listOf(currentUserId, otherUserId).sorted().joinToString("_")
    }

    // Directional id: from the first user to the second.
    private fun relationId(currentUserId: String, targetId: String): String {
        return "${currentUserId}_$targetId"
    }

    /**
     * Writes into the user's notifications subcollection with read false, which is the data that
     * notifications() later reads.
     */
    private suspend fun addNotification(userId: String, title: String, body: String) {
        connectedFirestore()
            .collection("profiles")
            .document(userId)
            .collection("notifications")
            .add(
                mapOf(
                    "title" to title,
                    "body" to body,
                    "read" to false,
                    "createdAt" to FieldValue.serverTimestamp()
                )
            )
            .await()
    }

    /**
     * Every public call goes through here, so a missing Firestore instance fails each call with
     * IllegalStateException and this setup message.
     */
    private fun connectedFirestore(): FirebaseFirestore {
        return firestore() ?: error(
            "Firestore no conectado: a\u00f1ade app/google-services.json y crea la base de datos."
        )
    }
}
