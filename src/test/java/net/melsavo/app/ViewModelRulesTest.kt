/*
 * Calls MelsaVoViewModel directly, without UI. Each action runs through act, which pumps the
 * Robolectric main looper until the state stops loading. The assertions then read the error or
 * flags of that state. Before each test, WorkerStandIn is started, its URL put in the system
 * property, and the user signed out. The lazily built model is first created inside a test, after
 * that setup.
 */
package net.melsavo.app

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import net.melsavo.app.data.AuthRepository
import net.melsavo.app.data.WolfRepository
import net.melsavo.app.model.AccountRegistration
import net.melsavo.app.model.WolfProfile
import net.melsavo.app.ui.MelsaVoState
import net.melsavo.app.ui.MelsaVoViewModel
import net.melsavo.worker.WorkerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view model's rules for codes, registrations and admin actions. */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private val model by lazy { MelsaVoViewModel(ApplicationProvider.getApplicationContext()) }

    @Before
    fun startWorker() {
        System.setProperty("melsavo.worker.url", WorkerStandIn.start())
        FirebaseAuth.getInstance().signOut()
    }

    /** Runs an action and lets its coroutine finish on the main looper. */
    private fun act(action: MelsaVoViewModel.() -> Unit): MelsaVoState {
        model.action()
        // Up to 1 000 rounds of idling plus a 10 ms sleep, about 10 s, because the work may finish
        // off the main thread; a state that is not loading returns at once.
        repeat(1_000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!model.state.value.isLoading) return model.state.value
            Thread.sleep(10)
        }
        error("still loading")
    }

    private fun sendCode(email: String): String {
        act { sendTemporaryCode(email) }
        // The code WorkerStandIn recorded for the address; !! fails the test if none was sent.
        return WorkerStandIn.lastCode(email)!!
    }

    @Test
    fun verifyTemporaryCodeRules() {
        val email = "regla-codigo@melsavo.example"
        // The checks run in order: no code sent yet, the code for another address, five digits, a
        // wrong value, and then the right code.
        assertEquals("Primero envía un código temporal.", act { verifyTemporaryCode(email, "123456") }.error)
        val code = sendCode(email)
        assertEquals("Ese código es para otro correo.", act { verifyTemporaryCode("otra@melsavo.example", code) }.error)
        assertEquals("Pon el código de 6 dígitos.", act { verifyTemporaryCode(email, code.take(5)) }.error)
        // One above the sent code, wrapped and zero-padded, so only the value differs.
        val wrong = "%06d".format((code.toInt() + 1) % 1_000_000)
        assertEquals("El código no coincide o ha caducado.", act { verifyTemporaryCode(email, wrong) }.error)
        assertTrue(act { verifyTemporaryCode(email, code) }.isEmailCodeVerified)
    }

    @Test
    fun registrationRules() {
        val email = "regla-alta@melsavo.example"
        val born = LocalDate.now().minusYears(30)
        // Each case below changes one field of this otherwise valid registration by copy.
        val good = AccountRegistration(
            email, "aullido7", "regla", "Regla Alta", born.toString(), 30, "https://fotos.example/a.jpg",
            "Sevilla", "Lobo", "Hombre", "Gay", "Soltere", "", true,
        )
        // Creating an account before the code is verified is refused first.
        assertEquals("Verifica tu email con el código temporal primero.", act { createAccount(good) }.error)
        val code = sendCode(email)
        act { verifyTemporaryCode(email, code) }
        val underAge = LocalDate.now().minusYears(17).toString()
        // Age 18 with a 17-year-old birth date fails on being under age, not on the mismatch, so
        // that check comes first.
        mapOf(
            good.copy(birthDate = underAge, age = 18) to "MelsaVo es solo para mayores de 18 años.",
            good.copy(birthDate = "15/03/1996") to "Usa fecha de nacimiento con formato AAAA-MM-DD.",
            good.copy(age = 34) to "La edad no coincide con la fecha de nacimiento.",
            good.copy(acceptedAdultTerms = false) to "Debes confirmar que tienes 18 años o más y aceptar las normas.",
        ).forEach { (registration, message) -> assertEquals(message, act { createAccount(registration) }.error) }
        // None of the refused attempts left a user signed in.
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun adminActionsAreRefusedForANormalAccount() {
        val wolves = WolfRepository()
        // Both accounts are made outside the model. The second is left signed in by creation, so
        // it is the normal user the model acts as.
        val target = runBlocking {
            AuthRepository().createAccount("objetivo@melsavo.example", "aullido7").also { wolves.saveProfile(WolfProfile(id = it, displayName = "Objetivo")) }
        }
        runBlocking { AuthRepository().createAccount("normal@melsavo.example", "aullido7") }
        // Every admin action, even on a made-up report id, gives the same refusal, and the
        // target's profile stays stored.
        listOf<MelsaVoViewModel.() -> Unit>({ banProfile(target) }, { kickProfile(target) }, { deleteProfile(target) }, { resolveReport("x") })
            .forEach { assertEquals("Solo el admin puede hacer eso.", act(it).error) }
        assertEquals(listOf("Objetivo"), runBlocking { wolves.profiles() }.filter { it.id == target }.map { it.displayName })
    }
}
