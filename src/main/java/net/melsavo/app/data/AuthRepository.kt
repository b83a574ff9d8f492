package net.melsavo.app.data

import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.tasks.await

/**
 * AuthRepository: envoltura delgada (wrapper) alrededor de FirebaseAuth,
 * el servicio de Google Firebase que maneja cuentas de usuario (login,
 * registro, cerrar sesión).
 *
 * Aquí se centralizan los mensajes de error en español que ve el usuario.
 */
class AuthRepository {
    /**
     * FirebaseAuth solo existe si la app se compiló con el archivo
     * google-services.json (lo da Firebase al crear el proyecto). Si
     * falta, esta función simplemente avisa "no conectado" en vez de
     * hacer que TODA la app se rompa (crash) al abrir.
     */
    private fun getAuth(): FirebaseAuth? = runCatching { FirebaseAuth.getInstance() }.getOrNull()

    /** ¿Firebase quedó conectado y listo para usar? */
    val isConnected: Boolean get() = getAuth() != null

    // ¿Hay alguien logueado en este momento? Devuelve su ID o null (sin nadie)
    val currentUserId: String? get() = getAuth()?.currentUser?.uid

    // Mismo, pero devuelve el EMAIL en vez del ID
    val currentUserEmail: String? get() = getAuth()?.currentUser?.email

    // "suspend fun" = una función que tarda tiempo (habla con la red).
    // .await() espera el resultado sin congelar la pantalla: son llamadas
    // asíncronas que no bloquean al resto de la app.
    suspend fun signIn(email: String, password: String) {
        // Only the email is trimmed, so spaces inside the password are kept and count as part of
        // it.
        connectedAuth().signInWithEmailAndPassword(email.trim(), password).await()
    }

    suspend fun createAccount(email: String, password: String): String {
        // The verification email is sent right after the account is created. If that send throws,
        // the caller gets an exception even though the account already exists.
        val result = connectedAuth().createUserWithEmailAndPassword(email.trim(), password).await()
        result.user?.sendEmailVerification()?.await()
        // Throws IllegalArgumentException if Firebase returned no user.
        return requireNotNull(result.user?.uid)
    }

    suspend fun sendVerificationEmail() {
        val user = connectedAuth().currentUser ?: error("Inicia sesión para verificar tu correo.")
        user.sendEmailVerification().await()
    }

    suspend fun sendPasswordReset(email: String) {
        // The blank check runs before connectedAuth, so an empty email fails without touching
        // Firebase.
        require(email.isNotBlank()) { "Pon tu email para resetear la contraseña." }
        connectedAuth().sendPasswordResetEmail(email.trim()).await()
    }

    // Cierra la sesión.
    fun signOut() {
        // Uses getAuth instead of connectedAuth, so signing out does nothing, and throws nothing,
        // when Firebase is not connected.
        getAuth()?.signOut()
    }

    /**
     * Antes de hacer cualquier cosa con Firebase, verifica que
     * realmente esté conectado. Si no lo está, lanza un error
     * con un mensaje explicativo.
     */
    private fun connectedAuth(): FirebaseAuth = checkNotNull(getAuth()) {
        "Firebase Auth no conectado: añade app/google-services.json y activa Email/Password."
    }
}
