/*
 * Base class for the UI tests. By rule order, each test starts WorkerStandIn, puts its URL in the
 * "melsavo.worker.url" system property and signs out of FirebaseAuth before MainActivity launches.
 * seed creates accounts through the repositories, without the UI. The other helpers find nodes by
 * their Spanish labels and wait up to 10 s for each text first, printing the semantics tree if it
 * never appears. Changing a label in the app therefore breaks every test that uses it.
 */
package net.melsavo.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import com.google.firebase.auth.FirebaseAuth
import java.util.UUID
import kotlinx.coroutines.runBlocking
import net.melsavo.app.data.AuthRepository
import net.melsavo.app.data.WolfRepository
import net.melsavo.app.model.WolfProfile
import net.melsavo.worker.WorkerStandIn
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainActivity under Robolectric, with the Worker stand-in running and the setting pointing at it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
abstract class AppTest {
    /**
     * Order 0 makes this rule wrap the compose rule. The property is set and the user signed out
     * before MainActivity is created. With the orders swapped, the activity would start before
     * this setup ran.
     */
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            // The URL returned by start becomes the worker address, passed on through this system
            // property.
            System.setProperty("melsavo.worker.url", WorkerStandIn.start())
            FirebaseAuth.getInstance().signOut()
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Used for direct reads and writes that check what the UI stored, or that set up data the UI
     * then shows.
     */
    val wolves = WolfRepository()

    /**
     * The eight random characters keep accounts of different tests apart, because account creation
     * refuses an e-mail that already has an account.
     */
    fun uniqueEmail(name: String) = "$name-${UUID.randomUUID().toString().take(8)}@melsavo.example"

    /** An account made the way the app makes one (auth, then the stored profile), signed out again. */
    fun seed(email: String, profile: WolfProfile): String = runBlocking {
        val auth = AuthRepository()
        val id = auth.createAccount(email, PASSWORD)
        // The stored profile takes the auth uid as its id, which ties it to the account.
        wolves.saveProfile(profile.copy(id = id))
        // Creating the account leaves it signed in, so it is signed out before the test drives the
        // UI itself.
        auth.signOut()
        id
    }

    /**
     * Several nodes may carry the same text, and onNodeWithText fails on more than one, so the
     * first match is taken after waiting.
     */
    fun node(text: String): SemanticsNodeInteraction {
        waitFor(text)
        return rule.onAllNodesWithText(text).onFirst()
    }

    fun click(text: String) = node(text).performClick()

    fun type(label: String, value: String) {
        waitFor(label)
        // Matching both the label and a set-text action picks the field rather than plain text
        // with the same words; the field's whole content is replaced.
        rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)
    }

    /**
     * Polls for up to 10 000 ms for any node whose text matches, exactly unless substring is true.
     * On timeout it rethrows, so the test still fails after the dump.
     */
    fun waitFor(text: String, substring: Boolean = false) = try { rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    } } catch (e: Throwable) {
        println(rule.onAllNodes(isRoot()).printToString()) // what the screen showed instead
        throw e
    }

    /**
     * This does not wait, so it only proves absence once an earlier wait has let the screen
     * settle.
     */
    fun assertGone(text: String) = rule.onNodeWithText(text).assertDoesNotExist()

    /** Scrolls the screen's list until the text is composed. */
    fun scrollTo(text: String): SemanticsNodeInteraction {
        // Scrolls the first scrollable node on screen, so it assumes one list; it throws if no
        // item matches.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        return node(text)
    }

    /** Whether the screen's list holds the text, scrolling to it. */
    fun listed(text: String) = runCatching {
        // Any failure, whether no matching item or no scrollable node at all, counts as not
        // listed.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
    }.isSuccess

    /** Discover lists profiles without a distance (999 km) only with the distance slider at its top. */
    fun widenDistance() {
        // Matched by substring, since the slider's label carries more than these words.
        waitFor("Distancia máxima", substring = true)
        // The first node with a SetProgress action is taken as the distance slider;
        // discoverWithItsFilters uses the second one for age.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(999f) }
    }

    fun openProfile(name: String) {
        widenDistance()
        // The profile is only findable after the distance is widened; waiting for "Me interesa"
        // confirms the profile screen opened.
        scrollTo(name).performClick()
        waitFor("Me interesa")
    }

    /**
     * The handle is the name lowercased with its spaces removed, e.g. "Olmo Like" gives
     * "olmolike".
     */
    fun profile(name: String, orientation: String = "Gay", romance: String = "Soltere", age: Int = 30, dmPrivacy: String = "Todos") =
        WolfProfile(handle = name.lowercase().replace(" ", ""), displayName = name, age = age, species = "Lobo", orientation = orientation, romanceStatus = romance, dmPrivacy = dmPrivacy)

    fun signIn(email: String, password: String = PASSWORD) {
        // Starts from the link on the signed-out wizard, so the caller must be on that screen.
        click("Ya tengo cuenta")
        type("Email", email)
        type("Contraseña", password)
        click("Iniciar sesión")
    }

    fun signInToHome(email: String) {
        signIn(email)
        // The "Descubrir" tab is taken as the sign that sign-in reached home.
        waitFor("Descubrir")
    }

    fun signOut() = click("Salir")

    /** Steps 0 and 1 of the wizard: the e-mail, then the code the stand-in mailed. */
    fun verifyEmail(email: String) {
        type("Email", email)
        click("Continuar con el email")
        click("Enviar código temporal")
        waitFor("Enviar otro código")
        // Reads the code WorkerStandIn recorded for this address; the !! fails the test if none
        // was sent.
        type("Código temporal", WorkerStandIn.lastCode(email)!!)
        click("Verificar código")
        // Reaching step 3 shows the code was accepted.
        waitFor("Paso 3 de 6")
    }

    companion object {
        /**
         * Used by every seeded account and as signIn's default; it meets the six-character minimum
         * of account creation.
         */
        const val PASSWORD = "aullido7"
    }
}
