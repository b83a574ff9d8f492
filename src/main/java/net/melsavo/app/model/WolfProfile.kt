/*
 * Immutable profile value; every field has a default, so it builds with no arguments.
 */
package net.melsavo.app.model

data class WolfProfile(
    val id: String = "",
    val handle: String = "",
    val displayName: String = "",
    val birthDate: String = "",
    val age: Int = 0,
    val bio: String = "",
    val city: String = "",
    val species: String = "",
    val gender: String = "",
    val orientation: String = "",
    val romanceStatus: String = "",
    val avatarUrl: String = "",
    val bannerUrl: String = "",
    val discord: String = "",
    val twitter: String = "",
    val instagram: String = "",
    val telegram: String = "",
    val dmPrivacy: String = "Todos",
    val linksPrivacy: String = "Todos",
    val interests: List<String> = emptyList(),
    val isOnline: Boolean = false,
    val distanceKm: Double? = null,
)
