package net.melsavo.app.ui

import kotlinx.coroutines.flow.update

internal suspend fun MelsaVoViewModel.sendTemporaryCode(email: String) {
    require(email.isNotBlank()) { "Pon tu correo primero." }
    val challengeId = emailCodeRepository.sendCode(email)
    emailChallenge = challengeId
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
