/*
 * Each test drives one user job end to end through MainActivity with the AppTest helpers. The
 * other accounts a job needs are seeded directly. After the UI steps, tests read WolfRepository or
 * Firestore to check what was stored. Messages that appear after leaving a screen are awaited on
 * the next screen. Private helpers at the end handle the date dialog, the photo picker through
 * Robolectric shadows, buttons in admin rows, and a raw Firestore read.
 */
package net.melsavo.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.google.firebase.firestore.FirebaseFirestore
import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import net.melsavo.worker.WorkerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** One test a job, driven through MainActivity as a user drives it. */
class JobsTest : AppTest() {
    @Test
    fun sendAndVerifyTheCode() {
        val email = uniqueEmail("codigo")
        type("Email", email)
        click("Continuar con el email")
        click("Enviar código temporal")
        waitFor("Enviar otro código")
        val code = WorkerStandIn.lastCode(email)!!
        // One above the sent code, wrapped at a million and zero-padded, so only the value is
        // wrong, not the format. For example, 999999 becomes 000000.
        type("Código temporal", "%06d".format((code.toInt() + 1) % 1_000_000))
        click("Verificar código")
        waitFor("El código no coincide o ha caducado.")
        type("Código temporal", code)
        click("Verificar código")
        waitFor("Paso 3 de 6")
    }

    @Test
    fun createAnAccount() {
        val email = uniqueEmail("alta")
        // An address without an @ is refused before any code is sent.
        type("Email", "sin-arroba")
        click("Continuar con el email")
        waitFor("Escribe un email válido.")
        verifyEmail(email)
        // A five-character password is only reported when leaving the step.
        type("Contraseña", "corta")
        type("@usuario", "nievealta")
        click("Continuar con la foto")
        waitFor("La contraseña necesita al menos 6 caracteres.")
        type("Contraseña", PASSWORD)
        click("Continuar con la foto")

        click("Continuar con la furfil")
        waitFor("Escribe tu nombre público.")
        type("Nombre público", "Nieve Alta")
        // Seventeen years back from today is under age. The later date, 25 years and 3 days back,
        // is an adult.
        val underAge = LocalDate.now().minusYears(17)
        pickBirthDate("Elegir fecha de nacimiento", underAge)
        click("Continuar con la furfil")
        waitFor("MelsaVo es solo para mayores de edad.")
        val birthDate = LocalDate.now().minusYears(25).minusDays(3)
        // After a pick, the date button shows the chosen date in ISO form, so it is found by that
        // text.
        pickBirthDate(underAge.toString(), birthDate)
        click("Continuar con la furfil")
        waitFor("Añade una foto de perfil para dar confianza.")
        pickPhoto()
        click("Continuar con la furfil")

        click("Seleccionar orientación y estado romántico")
        waitFor("Indica tu localidad.")
        // Part of the town name brings up suggestions, and clicking "Sevilla" picks one.
        type("Localidad de España", "Sevi")
        click("Sevilla")
        type("Fursona o nombre que usas", "Zorra ártica")
        // These chips set the orientation and romance status checked below.
        click("Pan")
        click("Poli")
        click("Seleccionar orientación y estado romántico")

        type("Bio", "Hola, manada")
        click("Crear cuenta")
        waitFor("Debes confirmar que tienes 18 años o más y aceptar las normas.")
        // onNode requires exactly one match, so the terms checkbox is the only toggleable node on
        // this step.
        rule.onNode(isToggleable()).performClick()
        click("Crear cuenta")
        waitFor("Descubrir")

        // single fails if the handle was stored zero times or more than once.
        val stored = runBlocking { wolves.profiles() }.single { it.handle == "nievealta" }
        assertEquals(listOf("Nieve Alta", birthDate.toString(), "Sevilla", "Zorra ártica", "Pan", "Poli", "Hola, manada"),
            listOf(stored.displayName, stored.birthDate, stored.city, stored.species, stored.orientation, stored.romanceStatus, stored.bio))
        // A birth date 25 years and 3 days back gives a stored age of 25.
        assertEquals(25, stored.age)
        val photoUrl = stored.avatarUrl
        // The avatar is served under WorkerStandIn's /public/ path. Reading it back gives the
        // bytes pickPhoto supplied.
        assertTrue(photoUrl, photoUrl.startsWith(WorkerStandIn.start() + "/public/"))
        assertEquals("foto", java.net.URL(photoUrl).readText())
    }

    @Test
    fun signIn() {
        val email = uniqueEmail("entra")
        seed(email, profile("Ámbar Entra"))
        // A wrong password shows the message of the auth service's failure.
        signIn(email, "incorrecta")
        waitFor("La contraseña no es correcta.")
        type("Contraseña", PASSWORD)
        click("Iniciar sesión")
        waitFor("Descubrir")
        click("Perfil")
        // The profile screen shows the account's e-mail, and a normal account has no Admin entry.
        waitFor(email)
        assertGone("Admin")
    }

    @Test
    fun resetThePassword() {
        click("Ya tengo cuenta")
        // With the field empty, the reset link asks for an e-mail. With an unregistered address,
        // the app still reports the mail as sent.
        click("He olvidado mi contraseña")
        waitFor("Pon tu email para resetear la contraseña.")
        type("Email", uniqueEmail("olvido"))
        click("He olvidado mi contraseña")
        waitFor("Correo para resetear contraseña enviado.")
    }

    @Test
    fun discoverWithItsFilters() {
        val email = uniqueEmail("busca")
        seed(email, profile("Busca Filtros"))
        seed(uniqueEmail("bruma"), profile("Bruma Pan", orientation = "Pan", romance = "Poli", age = 24))
        seed(uniqueEmail("cedro"), profile("Cedro Gay", age = 29))
        signInToHome(email)
        // At the default distance, the seeded profiles are not listed.
        assertFalse(listed("Bruma Pan"))
        widenDistance()
        assertTrue(listed("Bruma Pan") && listed("Cedro Gay"))
        // The "Pan" orientation filter keeps only Bruma. "Todas" clears it, and then the "Poli"
        // romance filter again keeps only Bruma.
        click("Pan")
        assertTrue(listed("Bruma Pan") && !listed("Cedro Gay"))
        click("Todas")
        click("Poli")
        assertTrue(listed("Bruma Pan") && !listed("Cedro Gay"))
        click("Todos")
        // The second SetProgress node is the age slider. At 26, Bruma (24) drops out and Cedro
        // (29) stays, so the slider sets a minimum age.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(26f) }
        assertTrue(!listed("Bruma Pan") && listed("Cedro Gay"))
    }

    @Test
    fun likeAndMoot() {
        val email = uniqueEmail("lince")
        val meId = seed(email, profile("Lince Like"))
        val otherEmail = uniqueEmail("olmo")
        val otherId = seed(otherEmail, profile("Olmo Like"))
        signInToHome(email)
        openProfile("Olmo Like")
        click("Me interesa")
        click("Volver")
        // The like's confirmation shows only after going back.
        waitFor("Like enviado.")
        // A one-way like leaves exactly one notification, for the liked profile.
        assertEquals(listOf("Nuevo like"), runBlocking { wolves.notifications(otherId) }.map { it.title })

        signOut()
        signInToHome(otherEmail)
        openProfile("Lince Like")
        click("Me interesa")
        // The return like makes them moots; the first notification of each side, the newest, is
        // "Nuevo moot".
        waitFor("Sois moots")
        assertEquals("Nuevo moot", runBlocking { wolves.notifications(meId) }.first().title)
        assertEquals("Nuevo moot", runBlocking { wolves.notifications(otherId) }.first().title)
        click("Chat")
        waitFor("Sin mensajes")
    }

    @Test
    fun openADmAndSend() {
        val email = uniqueEmail("dm")
        val meId = seed(email, profile("Garza Dm"))
        seed(uniqueEmail("rio"), profile("Río Dm"))
        signInToHome(email)
        openProfile("Río Dm")
        click("Chat")
        waitFor("Sin mensajes")
        // The third text is blank, so sending it stores nothing; the count below expects two
        // messages.
        for (text in listOf("Hola, Río", "¿Quedamos?", "   ")) {
            type("Mensaje", text)
            click("Enviar")
        }
        waitFor("¿Quedamos?")
        // The earlier message sits higher, so the chat lists oldest first.
        assertTrue(node("Hola, Río").fetchSemanticsNode().boundsInRoot.top < node("¿Quedamos?").fetchSemanticsNode().boundsInRoot.top)
        click("Reportar DM")
        // single: opening the chat leaves exactly one chat for this user.
        val chatId = runBlocking { wolves.chats(meId) }.single()
        assertEquals(2, runBlocking { wolves.messages(chatId.id) }.size)
        assertTrue(runBlocking { wolves.reports() }.any { it.chatId == chatId.id && it.reporterId == meId })
        click("Volver")
        click("Volver")
        // The report confirmation shows after leaving both the chat and the profile.
        waitFor("DM reportado. Lo revisará admin.")

        // The DM list previews the last message and opens the chat by the other person's name.
        click("DMs")
        waitFor("¿Quedamos?")
        click("Río Dm")
        waitFor("Hola, Río")

        // Reopening the chat from the profile keeps its last message in the list.
        click("Volver")
        click("Descubrir")
        openProfile("Río Dm")
        click("Chat")
        waitFor("Hola, Río")
        click("Volver")
        click("DMs")
        waitFor("¿Quedamos?")
    }

    @Test
    fun reportAndBlock() {
        val email = uniqueEmail("zorro")
        val meId = seed(email, profile("Zorro Reporta"))
        seed(uniqueEmail("nadie"), profile("Nadie Cierra", dmPrivacy = "Nadie"))
        val blockedId = seed(uniqueEmail("bloq"), profile("Bloq Lobo"))
        signInToHome(email)
        openProfile("Nadie Cierra")
        click("Chat")
        click("Volver")
        // A "Nadie" privacy setting refuses the DM; the error shows after going back.
        waitFor("Esta persona no acepta DMs según su privacidad.")

        openProfile("Bloq Lobo")
        click("Reportar")
        // After the block, the chat refuses to open with the block message.
        click("Bloquear")
        click("Chat")
        click("Volver")
        waitFor("No se puede abrir DM con una cuenta bloqueada.")
        widenDistance()
        // Blocked profiles leave Discover, while others stay.
        assertTrue(listed("Nadie Cierra"))
        assertFalse(listed("Bloq Lobo"))
        assertTrue(runBlocking { wolves.reports() }.any { it.reporterId == meId && it.targetId == blockedId })
        assertEquals(setOf(blockedId), runBlocking { wolves.blockedIds(meId) })
    }

    @Test
    fun saveSocialSettings() {
        val email = uniqueEmail("sauce")
        val meId = seed(email, profile("Sauce Redes"))
        val viewer = uniqueEmail("mira")
        seed(viewer, profile("Mira Redes"))
        signInToHome(email)
        click("Perfil")
        // Discord, Telegram and the "Solo moots" DM privacy are saved together. Another user then
        // sees the handles on the profile.
        type("Discord", "sauce#7")
        type("Telegram", "@sauce")
        click("Solo moots")
        click("Guardar redes y privacidad")
        click("Descubrir")
        waitFor("Perfil actualizado.")
        assertEquals("Solo moots", runBlocking { wolves.profiles() }.single { it.id == meId }.dmPrivacy)

        signOut()
        signInToHome(viewer)
        openProfile("Sauce Redes")
        waitFor("Discord: sauce#7")
        waitFor("Telegram: @sauce")
    }

    @Test
    fun notificationsAndVerificationMail() {
        val email = uniqueEmail("nota")
        val meId = seed(email, profile("Nota Perfil"))
        val otherId = seed(uniqueEmail("fan"), profile("Fan Perfil"))
        // A like written through the repository gives the profile screen a notification to show.
        runBlocking { wolves.likeProfile(otherId, meId) }
        signInToHome(email)
        click("Perfil")
        waitFor("Nuevo like")
        waitFor("A alguien le ha gustado tu perfil.")
        // Only the confirmation message of the verification mail is checked.
        click("Enviar verificación de correo")
        click("Descubrir")
        waitFor("Correo de verificación enviado.")
    }

    @Test
    fun adminActions() {
        val targetId = seed(uniqueEmail("tejon"), profile("Tejón Reportado"))
        val reporterId = seed(uniqueEmail("rata"), profile("Rata Reporta"))
        runBlocking { wolves.reportProfile(reporterId, targetId, "Spam de enlaces") }
        // This fixed address is signed in as admin here, while the account in signIn sees no Admin
        // entry.
        seed("owner@melsavo.example", profile("Owner"))
        signInToHome("owner@melsavo.example")
        click("Admin")
        waitFor("Perfil: $targetId")
        // [0] is the first report's Resolver button; its status then reads resolved.
        rule.onAllNodesWithText("Resolver")[0].performClick()
        waitFor("Estado: resolved")
        // Each button is looked up under the target's name row, because other rows show the same
        // labels.
        adminButton("Tejón Reportado", "Expulsar")
        assertEquals("kicked", moderationStatus(targetId))
        adminButton("Tejón Reportado", "Banear")
        assertEquals("banned", moderationStatus(targetId))
        adminButton("Tejón Reportado", "Eliminar")
        // Eliminar removes both the stored profile and its Discover listing.
        assertTrue(runBlocking { wolves.profiles() }.none { it.id == targetId })
        assertFalse(listed("Tejón Reportado"))
    }

    @Test
    fun signOutReturnsToTheWizard() {
        val email = uniqueEmail("sale")
        seed(email, profile("Sale Fuera"))
        signInToHome(email)
        signOut()
        // Signing out returns to step 1 of the wizard and clears the current user.
        waitFor("Paso 1 de 6")
        assertNull(com.google.firebase.auth.FirebaseAuth.getInstance().currentUser)
    }

    /**
     * Opens the dialog from the button with that text. If the picker opened as a calendar, it
     * switches to text input, then types the date as month, day and year. For example, 2000-01-31
     * is typed as 01312000.
     */
    private fun pickBirthDate(buttonText: String, date: LocalDate) {
        click(buttonText)
        val toInput = rule.onAllNodesWithContentDescription("Switch to text input mode")
        if (toInput.fetchSemanticsNodes().isNotEmpty()) toInput[0].performClick()
        type("Date", date.format(DateTimeFormatter.ofPattern("MMddyyyy")))
        click("Aplicar")
    }

    /** The photo picker hands back a picked image. */
    private fun pickPhoto() {
        // Registers the bytes "foto" under this URI, so the app's read of the picked image returns
        // them; createAnAccount reads the same text back from the upload.
        val uri = Uri.parse("content://net.melsavo.fotos/avatar.jpg")
        shadowOf(rule.activity.application.contentResolver).registerInputStream(uri, ByteArrayInputStream("foto".toByteArray()))
        click("Añadir foto de perfil")
        // Robolectric records the picker intent instead of opening it. receiveResult answers it
        // with RESULT_OK and the URI, as a picker would.
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("Foto seleccionada")
    }

    /** Clicks the button of the admin row under that profile's name. */
    private fun adminButton(name: String, label: String) {
        val nameTop = scrollTo(name).fetchSemanticsNode().boundsInRoot.top
        val buttons = rule.onAllNodesWithText(label)
        // Keeps the labelled nodes below the name and clicks the nearest one. For example, under a
        // name at 250, buttons at 300 and 900 give 300. minBy throws if none lies below.
        val below = buttons.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.top > nameTop }
        buttons[below.minBy { it.value.boundsInRoot.top }.index].performClick()
        // Lets the action finish before the caller reads Firestore.
        rule.waitForIdle()
    }

    /**
     * Reads moderationStatus straight from the "profiles" document; it is null if the field is
     * absent.
     */
    private fun moderationStatus(id: String) = runBlocking {
        FirebaseFirestore.getInstance().collection("profiles").document(id).get().await().getString("moderationStatus")
    }
}
