// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is served by no registry here):
// a plain sign-in service with its accounts in memory, holding only what MelsaVo calls.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser internal constructor(val uid: String, val email: String) {
    /** No mail leaves this machine: the send just completes. */
    fun sendEmailVerification(): Task<Void> = Tasks.forResult(null)
}

class AuthResult internal constructor(val user: FirebaseUser)

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String)

    private val accounts = mutableMapOf<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email.lowercase()]
            ?: return Tasks.forException(IllegalArgumentException("No hay ninguna cuenta con ese email."))
        if (account.password != password) {
            return Tasks.forException(IllegalArgumentException("La contraseña no es correcta."))
        }
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    /** Creating an account signs it in, as the service does. */
    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) {
            return Tasks.forException(IllegalArgumentException("El email no tiene un formato válido."))
        }
        if (password.length < 6) {
            return Tasks.forException(IllegalArgumentException("La contraseña necesita al menos 6 caracteres."))
        }
        if (email.lowercase() in accounts) {
            return Tasks.forException(IllegalArgumentException("Ese email ya tiene una cuenta."))
        }
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28), email)
        accounts[email.lowercase()] = Account(user, password)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    /** No mail leaves this machine: the reset just completes. */
    fun sendPasswordResetEmail(email: String): Task<Void> = Tasks.forResult(null)

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
