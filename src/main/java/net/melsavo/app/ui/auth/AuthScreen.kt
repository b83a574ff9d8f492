/*
 * Runs a six-step sign-up wizard and a sign-in form on one Compose screen. AuthScreen keeps every
 * form value in remembered state and shows the step composable picked by `step`. It moves forward
 * one step only when the main button's check for that step passes. User actions go out through
 * callbacks, and loading, error, notice and email-code status come back in as parameters, so step
 * 1 depends on the caller setting the code flags after onSendTemporaryCode and
 * onVerifyTemporaryCode. Birth dates are kept as ISO yyyy-MM-dd strings, converted to and from UTC
 * epoch millis for the date picker, and turned into ages by calculateAge.
 */
package net.melsavo.app.ui.auth

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AlternateEmail
import androidx.compose.material.icons.rounded.Cake
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneOffset
import net.melsavo.app.model.AccountRegistration

/**
 * Localities offered by LocalityDropdown, which filters them by substring and shows at most 8.
 * List order matters: the first 8 entries are also the fallback shown when nothing matches.
 */
private val localityOptions = listOf(
    "A Coruña", "Albacete", "Alcalá de Henares", "Alcobendas", "Alcorcón", "Alicante", "Almería", "Badalona",
    "Barcelona", "Bilbao", "Burgos", "Cádiz", "Cartagena", "Castellón de la Plana", "Córdoba",
    "Elche", "Fuenlabrada", "Getafe", "Gijón", "Girona", "Granada", "Hospitalet de Llobregat", "Huelva",
    "Jaén", "Las Palmas de Gran Canaria", "Leganés", "León", "Lleida", "Logroño", "Madrid",
    "Málaga", "Marbella", "Mataró", "Murcia", "Ourense", "Oviedo", "Palma", "Pamplona", "Parla",
    "Reus", "Sabadell", "Salamanca", "San Sebastián", "Santa Cruz de Tenerife", "Santander", "Sevilla",
    "Tarragona", "Terrassa", "Toledo", "Valencia", "Valladolid", "Vigo", "Vitoria-Gasteiz", "Zaragoza",
    "Avilés", "Benidorm", "Cáceres", "Ceuta", "Ciudad Real", "Cuenca", "Dos Hermanas", "Elda",
    "Ferrol", "Fuengirola", "Gandía", "Guadalajara", "Huesca", "Ibiza", "Jerez de la Frontera", "Linares",
    "Lorca", "Lugo", "Manresa", "Melilla", "Mérida", "Móstoles", "Orihuela", "Palencia", "Pontevedra",
    "Roquetas de Mar", "San Fernando", "Segovia", "Soria", "Talavera de la Reina", "Torrevieja", "Utrera",
    "Zamora"
)

// The chip options of the sign-up; Discover's filters offer the same strings.
internal val orientationOptions = listOf(
    "Gay",
    "Lesbiana",
    "Bi",
    "Pan",
    "Queer",
    "Asexual",
    "Demisexual",
    "Hetero",
    "Cuestionando",
    "Otro"
)

/**
 * Romance-status chip values. AuthScreen's default romanceStatus is the first entry, so one chip
 * starts selected.
 */
internal val romanceOptions = listOf(
    "Soltere",
    "Conociendo gente",
    "Busco relación",
    "En pareja",
    "Relación abierta",
    "Poli",
    "Prefiero amistad",
    "No busco nada"
)

/**
 * The caller owns everything that needs the network. This composable only collects input and calls
 * back. `error` and `notice` come from the caller and show in both modes, and `isLoading` disables
 * the primary buttons so a request cannot be fired twice while one is pending.
 */
@Composable
fun AuthScreen(
    isLoading: Boolean,
    error: String?,
    notice: String?,
    isEmailCodeSent: Boolean,
    isEmailCodeVerified: Boolean,
    onSignIn: (String, String) -> Unit,
    onCreateAccount: (AccountRegistration) -> Unit,
    onSendTemporaryCode: (String) -> Unit,
    onVerifyTemporaryCode: (String, String) -> Unit,
    onSendPasswordReset: (String) -> Unit
) {
    // Starts true, so the screen opens on sign-up. All of these values use remember rather than
    // rememberSaveable, so they are lost when the activity is recreated.
    var isCreating by remember { mutableStateOf(true) }
    // Wizard position: 0 email, 1 code, 2 account, 3 identity, 4 furry profile, and any higher
    // value shows the bio step. The Continue button raises it by one, and Volver lowers it by one.
    var step by remember { mutableIntStateOf(0) }
    // Shared by the wizard and LoginFields, so an email typed in one mode is still there after
    // switching to the other. The password at 123 is shared the same way.
    var email by remember { mutableStateOf("") }
    // Holds only digits, at most 6, because CodeStep's change handler filters every edit before
    // storing it.
    var temporaryCode by remember { mutableStateOf("") }
    var verificationMessage by remember { mutableStateOf<String?>(null) }
    // Local validation text, kept apart from the caller's `error`. It is cleared on every
    // main-button press, on Volver and on a mode switch, so it only ever describes the latest
    // attempt.
    var registrationError by remember { mutableStateOf<String?>(null) }
    var password by remember { mutableStateOf("") }
    var handle by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    // Empty until the date picker sets it. calculateAge turns an empty value into 0, so step 3
    // blocks on the blank check before the age check.
    var birthDate by remember { mutableStateOf("") }
    // Content URI string returned by the photo picker. It is sent as avatarUrl in
    // AccountRegistration.
    var avatarUri by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var species by remember { mutableStateOf("") }
    // These three defaults equal the first option of their chip groups in FurryProfileStep, so
    // each group starts with exactly one selected chip and never sends an empty value.
    var gender by remember { mutableStateOf("Hombre") }
    var orientation by remember { mutableStateOf("Gay") }
    var romanceStatus by remember { mutableStateOf("Soltere") }
    var bio by remember { mutableStateOf("") }
    // Set by BioStep's checkbox and passed through as acceptedAdultTerms.
    var hasAcceptedAdultTerms by remember { mutableStateOf(false) }

    // A cancelled pick returns a null uri, and that case is ignored so a previously chosen photo
    // is kept.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            avatarUri = uri.toString()
        }
    }

    // Keyed on the verification flag, so this reruns only when the caller changes it. When
    // verification arrives while the user is on the code step, it jumps straight to step 2 without
    // a button press. If the flag was already true and the user comes back to step 1, the key has
    // not changed, so the Continue branch at 260 handles it instead.
    LaunchedEffect(isEmailCodeVerified) {
        if (isCreating && step == 1 && isEmailCodeVerified) {
            step = 2
        }
    }

    // The whole form is a single lazy item, so it scrolls as one block on small screens.
    // Arrangement.Center centres it vertically when it is shorter than the viewport.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center
    ) {
        item {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("MelsaVo", style = MaterialTheme.typography.headlineLarge)
                    Text(
                        text = if (isCreating) "Configura tu perfil furry con dos o tres toques." else "Entra en tu manada privada.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                if (error != null) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }

                if (notice != null) {
                    Text(notice, color = MaterialTheme.colorScheme.secondary)
                }

                // Sign-up mode: a progress header, the current step's fields, any local messages,
                // then the Continue and Volver buttons.
                if (isCreating) {
                    OnboardingProgress(step = step)
                    // A plain `when` on the step number. Step 5, or any larger value, falls to
                    // BioStep.
                    when (step) {
                        0 -> EmailStep(
                            email = email,
                            onEmailChange = { email = it }
                        )
                        1 -> CodeStep(
                            email = email,
                            typedCode = temporaryCode,
                            onCodeChange = { temporaryCode = it.filter(Char::isDigit).take(6) },
                            isCodeSent = isEmailCodeSent,
                            isCodeVerified = isEmailCodeVerified,
                            onSendCode = {
                                verificationMessage = null
                                registrationError = null
                                onSendTemporaryCode(email)
                            },
                            onVerifyCode = {
                                verificationMessage = null
                                registrationError = null
                                onVerifyTemporaryCode(email, temporaryCode)
                            }
                        )
                        2 -> AccountStep(
                            password = password,
                            onPasswordChange = { password = it },
                            handle = handle,
                            onHandleChange = { handle = it }
                        )
                        3 -> IdentityStep(
                            displayName = displayName,
                            onDisplayNameChange = { displayName = it },
                            birthDate = birthDate,
                            onBirthDateChange = { birthDate = it },
                            avatarUri = avatarUri,
                            onPickAvatar = {
                                photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            }
                        )
                        4 -> FurryProfileStep(
                            city = city,
                            onCityChange = { city = it },
                            species = species,
                            onSpeciesChange = { species = it },
                            gender = gender,
                            onGenderChange = { gender = it },
                            orientation = orientation,
                            onOrientationChange = { orientation = it },
                            romanceStatus = romanceStatus,
                            onRomanceStatusChange = { romanceStatus = it }
                        )
                        else -> BioStep(
                            bio = bio,
                            onBioChange = { bio = it },
                            acceptedAdultTerms = hasAcceptedAdultTerms,
                            onAcceptedAdultTermsChange = { hasAcceptedAdultTerms = it }
                        )
                    }

                    if (verificationMessage != null) {
                        Text(verificationMessage.orEmpty(), color = MaterialTheme.colorScheme.secondary)
                    }
                    if (registrationError != null) {
                        Text(registrationError.orEmpty(), color = MaterialTheme.colorScheme.error)
                    }

                    // Each press clears both messages and runs only the current step's check. On
                    // success it raises `step` by one; on failure it sets registrationError and
                    // stays put.
                    Button(
                        onClick = {
                            registrationError = null
                            verificationMessage = null
                            when (step) {
                                0 -> {
                                    // The only email rule here is that an "@" is present. "a@"
                                    // passes and "ana.example" fails.
                                    if (email.contains("@")) {
                                        step = 1
                                    } else {
                                        registrationError = "Escribe un email válido."
                                    }
                                }
                                // Manual path for a code that is already verified. It also covers
                                // the case the LaunchedEffect misses after going back.
                                1 -> if (isEmailCodeVerified) {
                                    step = 2
                                } else {
                                    registrationError = "Verifica el código temporal para continuar."
                                }
                                2 -> {
                                    // Builds a full registration even though later fields still
                                    // hold their defaults. Only the email, password and handle
                                    // checks in validateAccountRegistration decide this step, and
                                    // the age from an empty birth date is simply 0.
                                    val accountRegistration = AccountRegistration(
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
                                        acceptedAdultTerms = hasAcceptedAdultTerms
                                    )
                                    val validation = validateAccountRegistration(accountRegistration)
                                    if (validation != null) {
                                        registrationError = validation
                                    } else {
                                        step = 3
                                    }
                                }
                                3 -> {
                                    // Checks run in order and only the first failure is shown. A
                                    // name, a date, an age of 18 or more and a photo are all
                                    // needed to reach step 4.
                                    when {
                                        displayName.isBlank() -> registrationError = "Escribe tu nombre público."
                                        birthDate.isBlank() -> registrationError = "Indica tu fecha de nacimiento para verificar la mayoría de edad."
                                        // calculateAge counts only full years. Someone one day
                                        // short of their eighteenth birthday gets 17 and is
                                        // stopped here.
                                        calculateAge(birthDate) < 18 -> registrationError = "MelsaVo es solo para mayores de edad."
                                        avatarUri.isBlank() -> registrationError = "Añade una foto de perfil para dar confianza."
                                        else -> step = 4
                                    }
                                }
                                4 -> {
                                    when {
                                        // Only blankness is checked. Free text that is not in the
                                        // locality list is accepted as the city.
                                        city.isBlank() -> registrationError = "Indica tu localidad."
                                        species.isBlank() -> registrationError = "Cuéntanos cuál es tu fursona o el nombre que usas."
                                        else -> step = 5
                                    }
                                }
                                else -> {
                                    // Rebuilds from current state, because fields may have been
                                    // edited after going back. The email, password and handle
                                    // checks run again, while the step 3 and step 4 rules are not
                                    // repeated here.
                                    val accountRegistration = AccountRegistration(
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
                                        acceptedAdultTerms = hasAcceptedAdultTerms
                                    )
                                    val validation = validateAccountRegistration(accountRegistration)
                                    if (validation != null) {
                                        registrationError = validation
                                    } else {
                                        // Hands off the finished registration. Progress and errors
                                        // then come back through isLoading and `error`.
                                        onCreateAccount(accountRegistration)
                                    }
                                }
                            }
                        },
                        enabled = !isLoading,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        // The label names the action of the current step. The last step's label
                        // switches to a progress text while the caller reports loading.
                        Text(
                            when (step) {
                                0 -> "Continuar con el email"
                                1 -> "Continuar con el código"
                                2 -> "Continuar con la foto"
                                3 -> "Continuar con la furfil"
                                4 -> "Seleccionar orientación y estado romántico"
                                else -> if (isLoading) "Creando madriguera..." else "Crear cuenta"
                            }
                        )
                    }

                    // Shown from step 1 onward. Going back neither re-validates nor clears any
                    // field, so values typed earlier are kept.
                    if (step > 0) {
                        TextButton(
                            onClick = {
                                step -= 1
                                registrationError = null
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Volver")
                        }
                    }
                } else {
                    // Sign-in mode reuses the same email and password state as the wizard.
                    LoginFields(
                        email = email,
                        onEmailChange = { email = it },
                        password = password,
                        onPasswordChange = { password = it }
                    )

                    Button(
                        onClick = { onSignIn(email, password) },
                        enabled = !isLoading,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text(if (isLoading) "Entrando..." else "Iniciar sesión")
                    }
                    TextButton(
                        onClick = { onSendPasswordReset(email) },
                        enabled = !isLoading,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("He olvidado mi contraseña")
                    }
                }

                // Switching mode resets the wizard to step 0 and clears local messages but keeps
                // every typed value.
                TextButton(
                    onClick = {
                        isCreating = !isCreating
                        step = 0
                        registrationError = null
                        verificationMessage = null
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (isCreating) "Ya tengo cuenta" else "Crear una cuenta nueva")
                }
            }
        }
    }
}

/**
 * Shows "Paso n de 6" and a bar filled to (step + 1) / 6. Step 0 gives 1/6, about 0.17, and step 5
 * gives 1.0.
 */
@Composable
internal fun OnboardingProgress(step: Int) {
    Column {
        Text("Paso ${step + 1} de 6", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        LinearProgressIndicator(
            progress = { (step + 1) / 6f },
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Email and password fields for sign-in. The password is masked with PasswordVisualTransformation,
 * which changes only the display, not the stored text.
 */
@Composable
internal fun LoginFields(
    email: String,
    onEmailChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit
) {
    OutlinedTextField(
        value = email,
        onValueChange = onEmailChange,
        label = { Text("Email") },
        leadingIcon = { Icon(Icons.Rounded.Email, contentDescription = null) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(
        value = password,
        onValueChange = onPasswordChange,
        label = { Text("Contraseña") },
        leadingIcon = { Icon(Icons.Rounded.Lock, contentDescription = null) },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Step 0's input. Moving on is decided by AuthScreen's "@" check, not here.
 */
@Composable
internal fun EmailStep(
    email: String,
    onEmailChange: (String) -> Unit
) {
    SectionTitle("Correo", "Primero verifica tu email con un código temporal.")
    OutlinedTextField(
        value = email,
        onValueChange = onEmailChange,
        label = { Text("Email") },
        leadingIcon = { Icon(Icons.Rounded.Email, contentDescription = null) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Step 1's view. It only displays state and forwards clicks: code filtering happens in the parent,
 * and the sent and verified flags come from the caller.
 */
@Composable
internal fun CodeStep(
    email: String,
    typedCode: String,
    onCodeChange: (String) -> Unit,
    isCodeSent: Boolean,
    isCodeVerified: Boolean,
    onSendCode: () -> Unit,
    onVerifyCode: () -> Unit
) {
    SectionTitle("Código temporal", "Te mandamos un código de 6 dígitos a tu email.")
    Text(email, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(10.dp))
    OutlinedButton(
        onClick = onSendCode,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp)
    ) {
        // After the caller reports a code as sent, the same button offers to send another code.
        Text(if (isCodeSent) "Enviar otro código" else "Enviar código temporal")
    }
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(
        value = typedCode,
        onValueChange = onCodeChange,
        label = { Text("Código temporal") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(10.dp))
    Button(
        onClick = onVerifyCode,
        enabled = typedCode.length == 6 && !isCodeVerified,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp)
    ) {
        Text(if (isCodeVerified) "Email verificado" else "Verificar código")
    }
}

/**
 * Step 2's fields. They have no local limits; the minimum password length is enforced at 783 when
 * Continue is pressed.
 */
@Composable
internal fun AccountStep(
    password: String,
    onPasswordChange: (String) -> Unit,
    handle: String,
    onHandleChange: (String) -> Unit
) {
    SectionTitle("Cuenta", "Contraseña y usuario público.")
    OutlinedTextField(
        value = password,
        onValueChange = onPasswordChange,
        label = { Text("Contraseña") },
        leadingIcon = { Icon(Icons.Rounded.Lock, contentDescription = null) },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(
        value = handle,
        onValueChange = onHandleChange,
        label = { Text("@usuario") },
        leadingIcon = { Icon(Icons.Rounded.AlternateEmail, contentDescription = null) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Step 3's view: photo button, public name and birth date, plus the computed age once a date
 * exists.
 */
@Composable
internal fun IdentityStep(
    displayName: String,
    onDisplayNameChange: (String) -> Unit,
    birthDate: String,
    onBirthDateChange: (String) -> Unit,
    avatarUri: String,
    onPickAvatar: () -> Unit
) {
    SectionTitle("Identidad", "Foto, nombre y edad mínima de 18 años.")
    OutlinedButton(
        onClick = onPickAvatar,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp)
    ) {
        // The button only shows whether a photo exists; the image itself is not previewed.
        Icon(Icons.Rounded.Image, contentDescription = null)
        Text(
            text = if (avatarUri.isBlank()) "Añadir foto de perfil" else "Foto seleccionada",
            modifier = Modifier.padding(start = 8.dp)
        )
    }
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(
        value = displayName,
        onValueChange = onDisplayNameChange,
        label = { Text("Nombre público") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(10.dp))
    BirthDatePickerField(
        birthDate = birthDate,
        onBirthDateChange = onBirthDateChange
    )
    // Shown only once a date has been chosen, since a blank date would read as 0 years.
    if (birthDate.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Edad calculada: ${calculateAge(birthDate)} años",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Button that opens a Material date dialog and writes the chosen day back as an ISO string. The
 * dialog's visibility lives here, so it closes whenever the identity step leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BirthDatePickerField(
    birthDate: String,
    onBirthDateChange: (String) -> Unit
) {
    var showDatePicker by remember { mutableStateOf(false) }
    // Recomputed only when birthDate changes. A blank or malformed string gives null, so the
    // picker opens with no preselected day.
    val initialSelectedDateMillis = remember(birthDate) {
        birthDate.toEpochMillisOrNull()
    }
    // Material3's DatePicker reports the selected day as midnight UTC in millis, which is why both
    // conversions in this file use ZoneOffset.UTC.
    val datePickerState = rememberDatePickerState(initialSelectedDateMillis = initialSelectedDateMillis)

    OutlinedButton(
        onClick = { showDatePicker = true },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp)
    ) {
        Icon(Icons.Rounded.Cake, contentDescription = null)
        Text(
            text = if (birthDate.isBlank()) "Elegir fecha de nacimiento" else birthDate,
            modifier = Modifier.padding(start = 8.dp)
        )
    }

    if (showDatePicker) {
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val selectedDateMillis = datePickerState.selectedDateMillis
                        if (selectedDateMillis != null) {
                            // Converting in UTC keeps the day the user tapped. A local-zone
                            // conversion could move it to the previous day in zones behind UTC.
                            onBirthDateChange(selectedDateMillis.toLocalDateString())
                        }
                        showDatePicker = false
                    }
                ) {
                    Text("Aplicar")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) {
                    Text("Cancelar")
                }
            }
        ) {
            DatePicker(state = datePickerState)
        }
    }
}

/**
 * Step 4's view: locality, fursona text and three single-choice chip groups, each selection tested
 * by plain string equality.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FurryProfileStep(
    city: String,
    onCityChange: (String) -> Unit,
    species: String,
    onSpeciesChange: (String) -> Unit,
    gender: String,
    onGenderChange: (String) -> Unit,
    orientation: String,
    onOrientationChange: (String) -> Unit,
    romanceStatus: String,
    onRomanceStatusChange: (String) -> Unit
) {
    SectionTitle("Perfil furry", "Localidad, fursona y cómo quieres aparecer.")
    LocalityDropdown(
        city = city,
        onCityChange = onCityChange
    )
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(
        value = species,
        onValueChange = onSpeciesChange,
        label = { Text("Fursona o nombre que usas") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(12.dp))
    Text("Género", style = MaterialTheme.typography.titleMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Gender options are defined inline, unlike orientation and romance, which use the
        // top-level lists.
        listOf(
            "Hombre",
            "Mujer",
            "No binarie",
            "Hombre trans",
            "Mujer trans",
            "Agénero",
            "Género fluido",
            "Otro"
        ).forEach { option ->
            FilterChip(
                selected = gender == option,
                onClick = { onGenderChange(option) },
                label = { Text(option) }
            )
        }
    }
    Spacer(Modifier.height(10.dp))
    Text("Orientación", style = MaterialTheme.typography.titleMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        orientationOptions.forEach { option ->
            FilterChip(
                selected = orientation == option,
                onClick = { onOrientationChange(option) },
                label = { Text(option) }
            )
        }
    }
    Spacer(Modifier.height(10.dp))
    Text("Estado romántico", style = MaterialTheme.typography.titleMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        romanceOptions.forEach { option ->
            FilterChip(
                selected = romanceStatus == option,
                onClick = { onRomanceStatusChange(option) },
                label = { Text(option) }
            )
        }
    }
}

/**
 * Step 5's view: a bio of at least five visible lines and the adult-terms checkbox, whose value
 * goes straight to the parent.
 */
@Composable
internal fun BioStep(
    bio: String,
    onBioChange: (String) -> Unit,
    acceptedAdultTerms: Boolean,
    onAcceptedAdultTermsChange: (Boolean) -> Unit
) {
    SectionTitle("Presentación", "MelsaVo es una app solo para mayores de 18 años.")
    OutlinedTextField(
        value = bio,
        onValueChange = onBioChange,
        label = { Text("Bio") },
        minLines = 5,
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(12.dp))
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth()
    ) {
        Checkbox(
            checked = acceptedAdultTerms,
            onCheckedChange = onAcceptedAdultTermsChange
        )
        // The top padding lines the long text up with the checkbox, since the row aligns its
        // children to the top.
        Text(
            text = "Confirmo que tengo 18 años o más, acepto las normas de seguridad y entiendo que MelsaVo puede expulsar o banear cuentas falsas, abusivas o que pongan en riesgo a otras personas.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 12.dp)
        )
    }
}

/**
 * Text field with a suggestion menu. Typing edits the city and reopens the menu, and picking an
 * entry sets the exact list string.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LocalityDropdown(
    city: String,
    onCityChange: (String) -> Unit
) {
    var isExpanded by remember { mutableStateOf(false) }
    // Case-insensitive substring filter capped at 8 results. An empty field matches everything,
    // giving the first 8 entries. A query with no match, such as "xyz", falls back to those same
    // eight, A Coruña through Badalona. Matching does not ignore accents, so "cadiz" does not find
    // "Cádiz".
    val filteredOptions = remember(city) {
        localityOptions
            .filter { it.contains(city, ignoreCase = true) }
            .take(8)
            .ifEmpty { localityOptions.take(8) }
    }

    ExposedDropdownMenuBox(
        expanded = isExpanded,
        onExpandedChange = { isExpanded = it }
    ) {
        OutlinedTextField(
            value = city,
            onValueChange = {
                onCityChange(it)
                isExpanded = true
            },
            label = { Text("Localidad de España") },
            leadingIcon = { Icon(Icons.Rounded.LocationOn, contentDescription = null) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isExpanded) },
            singleLine = true,
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryEditable, enabled = true)
                .fillMaxWidth()
        )
        ExposedDropdownMenu(
            expanded = isExpanded,
            onDismissRequest = { isExpanded = false }
        ) {
            filteredOptions.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        onCityChange(option)
                        isExpanded = false
                    }
                )
            }
        }
    }
}

/**
 * Heading and grey subtitle shared by every wizard step, followed by a fixed 14dp gap.
 */
@Composable
private fun SectionTitle(title: String, subtitle: String) {
    Column {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(14.dp))
    }
}

/**
 * Checks what sign-up steps 0 to 2 collected, with the view model's messages. Null means it
 * passes; the later steps' fields are checked by their own steps and by the view model.
 */
private fun validateAccountRegistration(registration: AccountRegistration): String? = when {
    registration.email.isBlank() -> "Pon tu email."
    // Counts characters of any kind, so a 5-character password fails and six spaces pass.
    registration.password.length < 6 -> "La contraseña necesita al menos 6 caracteres."
    registration.handle.isBlank() -> "Pon tu usuario."
    else -> null
}

/**
 * Whole years between the given ISO date and today in the device's default zone. Blank or
 * unparseable input makes LocalDate.parse throw, and runCatching turns that into 0, which fails
 * the 18+ check.
 */
internal fun calculateAge(birthDate: String): Int {
    return runCatching {
        Period.between(LocalDate.parse(birthDate), LocalDate.now()).years
    }.getOrDefault(0)
}

/**
 * Midnight UTC of the parsed date, in epoch millis, matching what the date picker expects. Any
 * parse failure returns null.
 */
private fun String.toEpochMillisOrNull(): Long? {
    return runCatching {
        LocalDate.parse(this)
            .atStartOfDay()
            .toInstant(ZoneOffset.UTC)
            .toEpochMilli()
    }.getOrNull()
}

/**
 * Reverse of toEpochMillisOrNull: takes the UTC calendar day of the millis and formats it with
 * LocalDate.toString, yyyy-MM-dd, which LocalDate.parse reads back.
 */
private fun Long.toLocalDateString(): String {
    return Instant.ofEpochMilli(this)
        .atZone(ZoneOffset.UTC)
        .toLocalDate()
        .toString()
}
