/*
 * Immutable report value; status is open unless set, and the defaults yield a no-argument
 * constructor.
 */
package net.melsavo.app.model

data class SafetyReport(
    val id: String = "",
    val reporterId: String = "",
    val targetId: String = "",
    val chatId: String = "",
    val reason: String = "",
    val detail: String = "",
    val status: String = "open",
    val createdAtMillis: Long = 0
)
