/*
 * Immutable notification value; every field has a default, so it builds with no arguments.
 */
package net.melsavo.app.model

data class SocialNotification(
    val id: String = "",
    val title: String = "",
    val body: String = "",
    val createdAtMillis: Long = 0L,
    val read: Boolean = false,
)
