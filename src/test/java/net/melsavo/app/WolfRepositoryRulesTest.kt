/*
 * Tests WolfRepository directly, with no activity or view model. member saves a profile under a
 * random UUID without creating an auth account. refused runs a suspend call and compares the
 * message of whatever it throws.
 */
package net.melsavo.app

import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import net.melsavo.app.data.WolfRepository
import net.melsavo.app.model.WolfProfile
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules of likes, moots, DMs, blocks and reports that the jobs rest on. */
class WolfRepositoryRulesTest {
    private val wolves = WolfRepository()

    private fun member(dmPrivacy: String = "Todos") = UUID.randomUUID().toString().also {
        runBlocking { wolves.saveProfile(WolfProfile(id = it, displayName = it, dmPrivacy = dmPrivacy)) }
    }

    /**
     * A call that succeeds gives a null message, so the assertion fails in that case too.
     */
    private fun refused(message: String, action: suspend () -> Unit) =
        assertEquals(message, runCatching { runBlocking { action() } }.exceptionOrNull()?.message)

    @Test
    fun nobodyLikesReportsOrBlocksThemself() {
        val me = member()
        refused("No puedes darte like a ti misme.") { wolves.likeProfile(me, me) }
        refused("No puedes reportarte a ti misme.") { wolves.reportProfile(me, me, "Spam") }
        refused("No puedes bloquearte a ti misme.") { wolves.blockProfile(me, me) }
    }

    @Test
    fun aMutualLikeMakesOneMoot() = runBlocking {
        val a = member()
        val b = member()
        // A one-way like makes no moot, and the repeated like after the mutual one adds no second
        // moot document.
        wolves.likeProfile(a, b)
        assertEquals(emptySet<String>(), wolves.mootIds(a))
        wolves.likeProfile(b, a)
        wolves.likeProfile(a, b)
        assertEquals(setOf(b), wolves.mootIds(a))
        assertEquals(setOf(a), wolves.mootIds(b))
        val moots = FirebaseFirestore.getInstance().collection("moots").whereArrayContains("memberIds", a).get().await()
        assertEquals(1, moots.documents.size)
        // b's notifications, newest first, end with the first like and hold two moot notices.
        assertEquals(listOf("Nuevo moot", "Nuevo moot", "Nuevo like"), wolves.notifications(b).map { it.title })
    }

    @Test
    fun openChatFollowsPrivacyAndBlocks() = runBlocking {
        val me = member()
        val mootsOnly = member("Solo moots")
        refused("Esta persona no acepta DMs según su privacidad.") { wolves.openChat(me, mootsOnly) }
        wolves.likeProfile(me, mootsOnly)
        wolves.likeProfile(mootsOnly, me)
        // The chat id is both ids sorted and joined by "_", so either side gets the same id.
        assertEquals(listOf(me, mootsOnly).sorted().joinToString("_"), wolves.openChat(me, mootsOnly))
        val nobody = member("Nadie")
        // "Nadie" refuses a DM even between moots.
        wolves.likeProfile(me, nobody)
        wolves.likeProfile(nobody, me)
        refused("Esta persona no acepta DMs según su privacidad.") { wolves.openChat(me, nobody) }
        val blocker = member()
        wolves.blockProfile(blocker, me)
        refused("No se puede abrir DM con una cuenta bloqueada.") { wolves.openChat(me, blocker) }
        // A block shows in blockedIds for both sides.
        assertEquals(setOf(blocker), wolves.blockedIds(me))
        assertEquals(setOf(me), wolves.blockedIds(blocker))
    }

    @Test
    fun aBlankMessageIsRefused() = runBlocking {
        val me = member()
        val chatId = wolves.openChat(me, member())
        // Text of only spaces and a newline is refused; other text is stored trimmed.
        refused("Escribe un mensaje.") { wolves.sendMessage(chatId, me, " \n ") }
        wolves.sendMessage(chatId, me, "  hola  ")
        assertEquals(listOf("hola"), wolves.messages(chatId).map { it.text })
    }

    @Test
    fun reportsComeNewestFirst() = runBlocking {
        val me = member()
        wolves.reportProfile(me, member(), "primero")
        // Profile and chat reports share one list, newest first.
        wolves.reportChat(me, "chat-1", "segundo")
        assertEquals(listOf("segundo", "primero"), wolves.reports().filter { it.reporterId == me }.map { it.reason })
    }
}
