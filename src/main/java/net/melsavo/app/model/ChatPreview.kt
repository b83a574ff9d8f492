/*
 * Immutable chat summary; unreadCount and peerId may be omitted when constructing.
 */
package net.melsavo.app.model

data class ChatPreview(
    val id: String,
    val title: String,
    val subtitle: String,
    val unreadCount: Int = 0,
    val peerId: String = ""
)
