/*
 * Gathers the whole UI state into one immutable data class, covering sign-in, the current user's
 * profile and social sets, chats and messages, reports and the email-code flags.
 */
package net.melsavo.app.ui

import net.melsavo.app.model.ChatPreview
import net.melsavo.app.model.DirectMessage
import net.melsavo.app.model.SafetyReport
import net.melsavo.app.model.SocialNotification
import net.melsavo.app.model.WolfProfile

/**
 * Every field has a default, so MelsaVoState() gives isSignedIn false with empty collections,
 * blank strings and null optionals. Since all fields are val, changes need a new instance such as
 * one from copy(). The class does not keep flags like isEmailCodeVerified in step with
 * verifiedEmail.
 */
data class MelsaVoState(
    val isSignedIn: Boolean = false,
    val isLoading: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val currentUserId: String = "",
    val currentEmail: String = "",
    val isAdmin: Boolean = false,
    val serviceWarnings: List<String> = emptyList(),
    val currentProfile: WolfProfile? = null,
    val mootIds: Set<String> = emptySet(),
    val blockedIds: Set<String> = emptySet(),
    val notifications: List<SocialNotification> = emptyList(),
    val profiles: List<WolfProfile> = emptyList(),
    val chats: List<ChatPreview> = emptyList(),
    val openChatId: String? = null,
    val messages: List<DirectMessage> = emptyList(),
    val reports: List<SafetyReport> = emptyList(),
    val isEmailCodeSent: Boolean = false,
    val isEmailCodeVerified: Boolean = false,
    val verifiedEmail: String = "",
)
