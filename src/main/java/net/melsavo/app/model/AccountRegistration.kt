/*
 * Immutable value holding one registration's fields; nothing here checks or derives any field from
 * another.
 */
package net.melsavo.app.model

/**
 * No parameter has a default, so every field must be supplied.
 */
data class AccountRegistration(
    val email: String,
    val password: String,
    val handle: String,
    val displayName: String,
    val birthDate: String,
    val age: Int,
    val avatarUrl: String,
    val city: String,
    val species: String,
    val gender: String,
    val orientation: String,
    val romanceStatus: String,
    val bio: String,
    val acceptedAdultTerms: Boolean
)
