/*
 * Builds the whole authentication screen as one lazy-list item, switching between a sign-in form
 * and a six-step registration wizard. It holds no state of its own: every field value, the mode
 * flag and the step index come from the caller, and every edit goes back through a setter lambda,
 * so the caller owns the state and recomposition redraws the screen. In registration mode the step
 * index picks the form section to show, and the main button checks the current step before moving
 * on. On the last step it gathers every field into an AccountRegistration for onCreateAccount. In
 * sign-in mode the buttons pass the current email and password straight to onSignIn or
 * onSendPasswordReset.
 */
package net.melsavo.app.ui.auth

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.melsavo.app.model.AccountRegistration
import net.melsavo.app.ui.components.WolfLogo

/**
 * As a LazyListScope extension it must be called inside a lazy list's content block, and it adds
 * exactly one item. The email and password values are shared by the login form and the
 * registration steps, so text typed in one mode is still there after switching to the other.
 */
internal fun LazyListScope.LazyColumnAuthContent(
    isCreating: Boolean,
    step: Int,
    email: String,
    setEmail: (String) -> Unit,
    isEmailCodeSent: Boolean,
    isEmailCodeVerified: Boolean,
    onSendTemporaryCode: (String) -> Unit,
    onVerifyTemporaryCode: (String, String) -> Unit,
    typedCode: String,
    setTypedCode: (String) -> Unit,
    password: String,
    setPassword: (String) -> Unit,
    handle: String,
    setHandle: (String) -> Unit,
    displayName: String,
    setDisplayName: (String) -> Unit,
    birthDate: String,
    setBirthDate: (String) -> Unit,
    avatarUri: String,
    city: String,
    setCity: (String) -> Unit,
    species: String,
    setSpecies: (String) -> Unit,
    gender: String,
    setGender: (String) -> Unit,
    orientation: String,
    setOrientation: (String) -> Unit,
    romanceStatus: String,
    setRomanceStatus: (String) -> Unit,
    bio: String,
    setBio: (String) -> Unit,
    acceptedAdultTerms: Boolean,
    setAcceptedAdultTerms: (Boolean) -> Unit,
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    error: String?,
    notice: String?,
    localError: String?,
    localMessage: String?,
    setLocalError: (String?) -> Unit,
    setLocalMessage: (String?) -> Unit,
    isLoading: Boolean,
    onSignIn: (String, String) -> Unit,
    onSendPasswordReset: (String) -> Unit,
    onCreateAccount: (AccountRegistration) -> Unit,
    setIsCreating: (Boolean) -> Unit,
    setStep: (Int) -> Unit
) {
    item {
        Spacer(Modifier.height(24.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            WolfLogo()
            Column(Modifier.padding(start = 14.dp)) {
                Text("MelsaVo", style = MaterialTheme.typography.displaySmall)
                Text("Comunidad furry cerca de ti", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Spacer(Modifier.height(28.dp))
        // Both segments call setStep(0), so switching mode always restarts registration at the
        // email step. Field values are not cleared, so earlier input stays filled in.
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            SegmentedButton(
                selected = !isCreating,
                onClick = { setIsCreating(false); setStep(0) },
                shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2)
            ) { Text("Iniciar") }
            SegmentedButton(
                selected = isCreating,
                onClick = { setIsCreating(true); setStep(0) },
                shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2)
            ) { Text("Crear cuenta") }
        }
        Spacer(Modifier.height(18.dp))
        if (isCreating) {
            OnboardingProgress(step = step)
            Spacer(Modifier.height(16.dp))
        }
        if (!isCreating) {
            LoginFields(email, { setEmail(it) }, password, { setPassword(it) })
        } else {
            // Steps map 0 to email, 1 to code, 2 to account, 3 to identity and 4 to profile. Any
            // other value, including 5, falls through to BioStep, so the bio section is what shows
            // on the step where the main button submits.
            when (step) {
                0 -> EmailStep(email, { setEmail(it) })
                1 -> CodeStep(
                    email = email,
                    typedCode = typedCode,
                    // Keeps only digits, at most six of them.
                    onCodeChange = { setTypedCode(it.filter(Char::isDigit).take(6)) },
                    isCodeSent = isEmailCodeSent,
                    isCodeVerified = isEmailCodeVerified,
                    onSendCode = { onSendTemporaryCode(email) },
                    onVerifyCode = { onVerifyTemporaryCode(email, typedCode) }
                )
                2 -> AccountStep(password, { setPassword(it) }, handle, { setHandle(it) })
                3 -> IdentityStep(
                    displayName = displayName,
                    onDisplayNameChange = { setDisplayName(it) },
                    birthDate = birthDate,
                    onBirthDateChange = { setBirthDate(it) },
                    avatarUri = avatarUri,
                    onPickAvatar = {
                        photoPicker.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    }
                )
                4 -> FurryProfileStep(
                    city = city,
                    onCityChange = { setCity(it) },
                    species = species,
                    onSpeciesChange = { setSpecies(it) },
                    gender = gender,
                    onGenderChange = { setGender(it) },
                    orientation = orientation,
                    onOrientationChange = { setOrientation(it) },
                    romanceStatus = romanceStatus,
                    onRomanceStatusChange = { setRomanceStatus(it) }
                )
                else -> BioStep(
                    bio = bio,
                    onBioChange = { setBio(it) },
                    acceptedAdultTerms = acceptedAdultTerms,
                    onAcceptedAdultTermsChange = { setAcceptedAdultTerms(it) }
                )
            }
        }

        // The caller's error and notice take precedence over the local ones: if both error and
        // localError are set, only error is shown. An error and a notice can appear at the same
        // time, one below the other.
        val uiErrorMessage = error ?: localError
        val uiNoticeMessage = notice ?: localMessage
        if (uiErrorMessage != null) {
            Spacer(Modifier.height(12.dp))
            Text(uiErrorMessage, color = MaterialTheme.colorScheme.tertiary)
        }
        if (uiNoticeMessage != null) {
            Spacer(Modifier.height(12.dp))
            Text(uiNoticeMessage, color = MaterialTheme.colorScheme.primary)
        }

        Spacer(Modifier.height(20.dp))
        // Registration mode gets a Back/Continue row, while sign-in mode gets separate sign-in and
        // reset buttons.
        if (isCreating) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Back is hidden on step 0, since there is no earlier step, and is disabled while
                // a request is loading.
                if (step > 0) {
                    OutlinedButton(
                        onClick = { setStep(step - 1) },
                        enabled = !isLoading,
                        shape = RoundedCornerShape(8.dp)
                    ) { Text("Atras") }
                }
                // Clearing the local error and message first means a stale validation message
                // disappears as soon as a step passes. The caller's error and notice are not
                // cleared here.
                Button(
                    onClick = {
                        setLocalError(null)
                        setLocalMessage(null)
                        // Validates the current step before advancing; the last step submits the account.
                        when {
                            // The branches are checked from top to bottom and the first match
                            // wins. For example, on step 1 with the code sent but not verified,
                            // the second check fails, the third sets the error, and the step stays
                            // at 1. Only steps 0 and 1 are checked here, so steps 2 to 4 advance
                            // with any input.
                            step == 0 && email.isBlank() -> setLocalError("Pon tu correo.")
                            step == 1 && !isEmailCodeSent -> setLocalError("Pulsa enviar código temporal.")
                            step == 1 && !isEmailCodeVerified -> setLocalError("Verifica el código temporal primero.")
                            // With step 4 this moves to 5, and pressing again with step 5 skips
                            // this branch and reaches the submit branch below. The birth date is
                            // turned into an age by calculateAge at submit time.
                            step < 5 -> setStep(step + 1)
                            else -> onCreateAccount(
                                AccountRegistration(
                                    email = email,
                                    password = password,
                                    handle = handle,
                                    displayName = displayName,
                                    birthDate = birthDate,
                                    age = calculateAge(birthDate),
                                    avatarUrl = avatarUri,
                                    city = city,
                                    species = species,
                                    gender = gender,
                                    orientation = orientation,
                                    romanceStatus = romanceStatus,
                                    bio = bio,
                                    acceptedAdultTerms = acceptedAdultTerms
                                )
                            )
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !isLoading,
                    shape = RoundedCornerShape(8.dp)
                ) {
                    // The label checks the step first, so "Creando cuenta..." can only appear on
                    // the last step. Earlier steps keep reading "Continuar" while loading, even
                    // though the button is disabled then.
                    Text(
                        if (step < 5) "Continuar"
                        else if (isLoading) "Creando cuenta..."
                        else "Crear y comprobar correo"
                    )
                }
            }
        } else {
            // Email and password are sent as they are, with no blank check, unlike the
            // registration email step.
            Button(
                onClick = { onSignIn(email, password) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                shape = RoundedCornerShape(8.dp)
            ) {
                Text(if (isLoading) "Entrando..." else "Entrar")
            }
            Spacer(Modifier.height(10.dp))
            // Password reset reuses the same email field as sign-in, so the user has to type their
            // address before pressing it.
            OutlinedButton(
                onClick = { onSendPasswordReset(email) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                shape = RoundedCornerShape(8.dp)
            ) { Text("Recuperar contraseña") }
        }
        // Bottom spacing that mirrors the 24.dp spacer at the top of the item.
        Spacer(Modifier.height(24.dp))
    }
}
