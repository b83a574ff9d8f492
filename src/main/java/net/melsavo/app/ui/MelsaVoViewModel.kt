/*
 * Holds the screen state for sign-in, registration, profiles, direct messages and admin
 * moderation, and publishes it as one StateFlow of MelsaVoState. Each public action is started
 * through runAuth or runAdminAction, which run the work in a coroutine, toggle isLoading and turn
 * any thrown exception into the error text. Most actions then call loadHome, which reads profiles,
 * moots, blocks, notifications, chats and, for admins, reports into the same state. Registration
 * depends on call order: sendTemporaryCode stores a challenge, verifyTemporaryCode marks the email
 * verified, and only then does createAccount run.
 */
package net.melsavo.app.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.melsavo.app.config.AppConfig
import net.melsavo.app.data.AuthRepository
import net.melsavo.app.data.EmailCodeRepository
import net.melsavo.app.data.R2MediaRepository
import net.melsavo.app.data.WolfRepository
import net.melsavo.app.model.AccountRegistration
import net.melsavo.app.model.WolfProfile
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeParseException

class MelsaVoViewModel(
    application: Application,
    private val authRepository: AuthRepository = AuthRepository(),
    private val wolfRepository: WolfRepository = WolfRepository(),
    private val r2MediaRepository: R2MediaRepository = R2MediaRepository(),
    private val emailCodeRepository: EmailCodeRepository = EmailCodeRepository(),
) : AndroidViewModel(application) {
    /**
     * The first state comes from the stored auth session, so a user who is still signed in starts
     * with isSignedIn true. Admin status is a case-insensitive match of the current email against
     * one fixed owner address.
     */
    private val _state = MutableStateFlow(
        MelsaVoState(
            isSignedIn = authRepository.currentUserId != null,
            currentUserId = authRepository.currentUserId.orEmpty(),
            currentEmail = authRepository.currentUserEmail.orEmpty(),
            isAdmin = authRepository.currentUserEmail.equals("owner@melsavo.example", ignoreCase = true),
        )
    )
    /**
     * Kept only in memory and replaced by each successful sendTemporaryCode. If the send throws,
     * the earlier challenge stays. Verifying does not clear it.
     */
    private var emailChallenge: EmailCodeRepository.Challenge? = null

    val state: StateFlow<MelsaVoState> = _state

    /**
     * Default arguments alone produce no JVM constructor taking just an Application, so this one
     * gives reflection-based factories a constructor they can find, with the same default
     * repositories.
     */
    constructor(application: Application) : this(
        application,
        AuthRepository(),
        WolfRepository(),
        R2MediaRepository(),
        EmailCodeRepository(),
    )

    /**
     * Warnings are set before the refresh, and the refresh only runs for a restored session. A
     * fresh sign-in loads home itself.
     */
    init {
        loadServiceWarnings()
        if (_state.value.isSignedIn) refreshHome()
    }

    /**
     * If signIn throws, runAuth stops the block there, so the session state is not touched and
     * only the error is shown.
     */
    fun signIn(email: String, password: String) = runAuth {
        authRepository.signIn(email, password)
        updateSession(email)
        loadHome()
    }

    fun createAccount(registration: AccountRegistration) = runAuth {
        require(state.value.isEmailCodeVerified && state.value.verifiedEmail.equals(registration.email.trim(), ignoreCase = true)) {
            "Verifica tu email con el código temporal primero."
        }
        validateRegistration(registration)
        // The account is created before the avatar upload because the upload path needs the new
        // userId. A failure in either later step leaves the auth account already created.
        val userId = authRepository.createAccount(registration.email, registration.password)
        val uploadedAvatarUrl = uploadAvatarIfNeeded(userId, registration.avatarUrl.trim())
        wolfRepository.saveProfile(
            WolfProfile(
                id = userId,
                handle = registration.handle.trim(),
                displayName = registration.displayName.trim(),
                birthDate = registration.birthDate.trim(),
                age = registration.age,
                bio = registration.bio.trim().ifBlank { "Disponible para conocer gente furry +18." },
                city = registration.city.trim(),
                species = registration.species.trim(),
                gender = registration.gender.trim(),
                orientation = registration.orientation.trim(),
                romanceStatus = registration.romanceStatus.trim(),
                avatarUrl = uploadedAvatarUrl,
                interests = listOf("Comunidad", registration.orientation.trim(), registration.romanceStatus.trim()).filter { it.isNotBlank() },
            )
        )
        updateSession(registration.email)
        // This notice survives because runAuth clears notice only when it starts and resets only
        // isLoading when it ends.
        _state.update { it.copy(notice = "Cuenta creada. Te hemos enviado un correo de verificación.") }
        loadHome()
    }

    fun sendTemporaryCode(email: String) = runAuth {
        require(email.isNotBlank()) { "Pon tu correo primero." }
        // The send runs on the IO dispatcher. Because of the assignment, a failed send leaves both
        // the old challenge and the old state in place.
        emailChallenge = withContext(Dispatchers.IO) { emailCodeRepository.sendCode(email) }
        _state.update {
            // A new code clears any earlier verification, so the email must be verified again.
            it.copy(
                notice = "Código temporal enviado a tu correo.",
                isEmailCodeSent = true,
                isEmailCodeVerified = false,
                verifiedEmail = "",
            )
        }
    }

    /**
     * The checks run in order: a challenge exists, it was issued for this email, and the code has
     * six characters. Only the length is checked, not whether they are digits, before the
     * repository is asked.
     */
    fun verifyTemporaryCode(email: String, code: String) = runAuth {
        val challenge = requireNotNull(emailChallenge) { "Primero envía un código temporal." }
        require(challenge.email.equals(email.trim(), ignoreCase = true)) { "Ese código es para otro correo." }
        require(code.length == 6) { "Pon el código de 6 dígitos." }
        require(withContext(Dispatchers.IO) { emailCodeRepository.verifyCode(challenge, code) }) { "El código no coincide o ha caducado." }
        // verifiedEmail takes the trimmed email the user typed, which the check above has just
        // shown equals the challenge email apart from case.
        _state.update {
            it.copy(
                notice = "Email verificado.",
                isEmailCodeVerified = true,
                verifiedEmail = email.trim(),
            )
        }
    }

    fun sendVerificationEmail() = runAuth {
        authRepository.sendVerificationEmail()
        _state.update { it.copy(notice = "Correo de verificación enviado.") }
    }

    fun sendPasswordReset(email: String) = runAuth {
        authRepository.sendPasswordReset(email)
        _state.update { it.copy(notice = "Correo para resetear contraseña enviado.") }
    }

    /**
     * Ban and kick show their notice without calling loadHome, so the listed profiles stay as they
     * were until the next refresh.
     */
    fun banProfile(profileId: String) = runAdminAction("Perfil baneado.") {
        wolfRepository.banProfile(profileId, "Acción de admin")
    }

    fun kickProfile(profileId: String) = runAdminAction("Perfil expulsado.") {
        wolfRepository.kickProfile(profileId, "Acción de admin")
    }

    /**
     * The list is reloaded so the deleted profile disappears from profiles.
     */
    fun deleteProfile(profileId: String) = runAdminAction("Perfil eliminado.") {
        wolfRepository.deleteProfile(profileId)
        loadHome()
    }

    fun resolveReport(reportId: String) = runAdminAction("Reporte cerrado.") {
        wolfRepository.resolveReport(reportId)
        loadHome()
    }

    /**
     * A missing user id throws inside runAuth, so its message appears as the error.
     */
    fun likeProfile(profileId: String) = runAuth {
        wolfRepository.likeProfile(requireNotNull(authRepository.currentUserId) { "Inicia sesión para dar like." }, profileId)
        _state.update { it.copy(notice = "Like enviado.") }
        loadHome()
    }

    fun saveSocialSettings(discord: String, twitter: String, instagram: String, telegram: String, dmPrivacy: String, linksPrivacy: String) = runAuth {
        wolfRepository.updateSocialSettings(
            userId = requireNotNull(authRepository.currentUserId) { "Inicia sesión para editar tu perfil." },
            discord = discord,
            twitter = twitter,
            instagram = instagram,
            telegram = telegram,
            dmPrivacy = dmPrivacy,
            linksPrivacy = linksPrivacy,
        )
        _state.update { it.copy(notice = "Perfil actualizado.") }
        loadHome()
    }

    /**
     * The chat is opened or fetched by the repository, and its messages are read once into state.
     * New messages appear only after another send or open.
     */
    fun openDm(otherUserId: String) = runAuth {
        val userId = requireNotNull(authRepository.currentUserId) { "Inicia sesión para abrir DMs." }
        val chatId = wolfRepository.openChat(userId, otherUserId)
        _state.update {
            it.copy(
                openChatId = chatId,
                messages = wolfRepository.messages(chatId),
            )
        }
        loadHome()
    }

    fun openExistingDm(chatId: String) = runAuth {
        _state.update {
            it.copy(
                openChatId = chatId,
                messages = wolfRepository.messages(chatId),
            )
        }
    }

    /**
     * Runs synchronously without the loading wrapper, because it only clears local state.
     */
    fun closeDm() {
        _state.update { it.copy(openChatId = null, messages = emptyList()) }
    }

    fun sendMessage(text: String) = runAuth {
        val userId = requireNotNull(authRepository.currentUserId) { "Inicia sesión para enviar DMs." }
        val chatId = requireNotNull(state.value.openChatId) { "Abre un DM primero." }
        wolfRepository.sendMessage(chatId, userId, text)
        // The messages are reloaded after sending so the new message shows. loadHome then
        // refreshes the chat list.
        _state.update { it.copy(messages = wolfRepository.messages(chatId)) }
        loadHome()
    }

    fun reportProfile(profileId: String, reason: String) = runAuth {
        wolfRepository.reportProfile(requireNotNull(authRepository.currentUserId) { "Inicia sesión para reportar." }, profileId, reason)
        _state.update { it.copy(notice = "Reporte enviado. Gracias por cuidar MelsaVo.") }
    }

    fun reportOpenChat(reason: String) = runAuth {
        val userId = requireNotNull(authRepository.currentUserId) { "Inicia sesión para reportar." }
        val chatId = requireNotNull(state.value.openChatId) { "Abre un DM primero." }
        wolfRepository.reportChat(userId, chatId, reason)
        _state.update { it.copy(notice = "DM reportado. Lo revisará admin.") }
    }

    fun blockProfile(profileId: String) = runAuth {
        wolfRepository.blockProfile(requireNotNull(authRepository.currentUserId) { "Inicia sesión para bloquear." }, profileId)
        _state.update { it.copy(notice = "Perfil bloqueado.") }
        loadHome()
    }

    /**
     * Resets the session fields and any open chat, and no notice is set.
     */
    fun signOut() {
        authRepository.signOut()
        _state.update {
            it.copy(
                isSignedIn = false,
                currentUserId = "",
                currentEmail = "",
                isAdmin = false,
                openChatId = null,
                messages = emptyList(),
            )
        }
    }

    fun refreshHome() = runAuth {
        loadHome()
    }

    /**
     * With no signed-in user, userId is blank and moots, blocks, notifications and chats stay
     * empty. For example, profiles u1, u2 and u3, user u1 and blocked {u3} give profiles [u2] and
     * currentProfile u1, which is looked up in the unfiltered list.
     */
    private suspend fun loadHome() {
        val userId = authRepository.currentUserId.orEmpty()
        val profiles = wolfRepository.profiles()
        val moots = if (userId.isBlank()) emptySet() else wolfRepository.mootIds(userId)
        val blocked = if (userId.isBlank()) emptySet() else wolfRepository.blockedIds(userId)
        _state.update {
            it.copy(
                profiles = profiles.filter { profile -> profile.id != userId && profile.id !in blocked },
                currentProfile = profiles.firstOrNull { profile -> profile.id == userId },
                mootIds = moots,
                blockedIds = blocked,
                notifications = if (userId.isBlank()) emptyList() else wolfRepository.notifications(userId),
                chats = if (userId.isBlank()) emptyList() else wolfRepository.chats(userId),
                reports = if (it.isAdmin) wolfRepository.reports() else emptyList(),
            )
        }
    }

    /**
     * Launched in viewModelScope, so the work ends when the ViewModel is cleared. Failed require
     * and requireNotNull checks in a block become the error message, and isLoading goes back to
     * false on both success and failure.
     */
    private fun runAuth(block: suspend () -> Unit) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null, notice = null) }
            runCatching { block() }
                .onFailure { error -> _state.update { it.copy(error = error.localizedMessage ?: "No se pudo completar la acción.") } }
            _state.update { it.copy(isLoading = false) }
        }
    }

    /**
     * The admin check runs before loading starts, so a refused call shows only the error and
     * leaves isLoading, notice and earlier errors untouched. The success notice is set only when
     * the block completes without throwing.
     */
    private fun runAdminAction(successMessage: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            if (!state.value.isAdmin) {
                _state.update { it.copy(error = "Solo el admin puede hacer eso.") }
                return@launch
            }
            _state.update { it.copy(isLoading = true, error = null, notice = null) }
            runCatching { block() }
                .onSuccess { _state.update { it.copy(notice = successMessage) } }
                .onFailure { error -> _state.update { it.copy(error = error.localizedMessage ?: "No se pudo completar la acción admin.") } }
            _state.update { it.copy(isLoading = false) }
        }
    }

    private fun updateSession(email: String) {
        // The email the auth repository reports wins over the typed one. Admin status is worked
        // out again from whichever email is used.
        val resolvedEmail = authRepository.currentUserEmail ?: email.trim()
        _state.update {
            it.copy(
                isSignedIn = true,
                currentUserId = authRepository.currentUserId.orEmpty(),
                currentEmail = resolvedEmail,
                isAdmin = resolvedEmail.equals("owner@melsavo.example", ignoreCase = true),
            )
        }
    }

    /**
     * Only configuration and connection flags are checked, with no network call. The list is empty
     * when everything is connected.
     */
    private fun loadServiceWarnings() {
        val warnings = buildList {
            if (!authRepository.isConnected) add("Firebase Auth no conectado.")
            if (!wolfRepository.isConnected) add("Firestore no conectado.")
            // An upload URL still holding the template placeholder means the worker was never configured.
            if (AppConfig.R2_SIGNED_UPLOAD_URL.contains("YOUR-", ignoreCase = true)) add("R2 Worker no conectado.")
        }
        _state.update { it.copy(serviceWarnings = warnings) }
    }

    private suspend fun uploadAvatarIfNeeded(userId: String, avatarUrl: String): String {
        if (!avatarUrl.startsWith("content://")) return avatarUrl

        val uri = Uri.parse(avatarUrl)
        val resolver = getApplication<Application>().contentResolver
        // An unknown type falls back to image/jpeg. Any type other than png or webp gets the jpg
        // extension.
        val contentType = resolver.getType(uri) ?: "image/jpeg"
        val extension = when (contentType) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
        // The whole file is read into memory before the size check. A null stream becomes an
        // IllegalArgumentException, which runAuth reports.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalArgumentException("No se pudo leer la foto de perfil.")
        // The limit is in bytes: a limit of N MB allows N × 1,048,576 bytes.
        require(bytes.size <= AppConfig.MAX_AVATAR_SIZE_MB * 1024 * 1024) { "La foto supera 20 MB." }
        return r2MediaRepository.uploadProfileMedia(
            bytes = bytes,
            contentType = contentType,
            userId = userId,
            fileName = "avatar.$extension",
        )
    }

    /**
     * The checks run in order and the first failure wins. Each message becomes the error text
     * through runAuth.
     */
    private fun validateRegistration(registration: AccountRegistration) {
        require(registration.email.isNotBlank()) { "Pon tu email." }
        require(registration.password.length >= 6) { "La contraseña necesita al menos 6 caracteres." }
        require(registration.handle.isNotBlank()) { "Pon tu usuario." }
        require(registration.displayName.isNotBlank()) { "Pon tu nombre visible." }
        require(registration.birthDate.isNotBlank()) { "Pon tu fecha de nacimiento." }
        require(registration.age >= 18) { "MelsaVo es solo para mayores de 18 años." }
        require(registration.avatarUrl.isNotBlank()) { "Añade una foto de perfil." }
        require(registration.city.isNotBlank()) { "Pon tu localidad." }
        require(registration.gender.isNotBlank()) { "Elige tu género." }
        require(registration.orientation.isNotBlank()) { "Elige tu orientación." }
        require(registration.romanceStatus.isNotBlank()) { "Elige tu estado romántico." }
        require(registration.acceptedAdultTerms) { "Debes confirmar que tienes 18 años o más y aceptar las normas." }

        // LocalDate.parse accepts only ISO year-month-day text. Other formats are turned into a
        // clear message.
        val birthDate = try {
            LocalDate.parse(registration.birthDate.trim())
        } catch (e: DateTimeParseException) {
            throw IllegalArgumentException("Usa fecha de nacimiento con formato AAAA-MM-DD.")
        }
        // Counts whole years up to today by the device clock, so someone whose 18th birthday is
        // tomorrow gets 17 and is refused.
        val calculatedAge = Period.between(birthDate, LocalDate.now()).years
        require(calculatedAge >= 18) { "MelsaVo es solo para mayores de 18 años." }
        // The stated age may differ by one year: a computed 24 accepts a stated 25 but refuses 27.
        require(kotlin.math.abs(calculatedAge - registration.age) <= 1) { "La edad no coincide con la fecha de nacimiento." }
    }
}
