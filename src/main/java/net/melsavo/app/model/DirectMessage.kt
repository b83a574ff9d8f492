/*
 * All parameters have defaults, giving the class a no-argument JVM constructor.
 */
package net.melsavo.app.model

data class DirectMessage(
    val id: String = "",
    val chatId: String = "",
    val senderId: String = "",
    val text: String = "",
    val sentAtMillis: Long = 0
)
