/*
 * Lays out a full profile card as a lazy list item. The card starts with a header of initial
 * avatar, name and handle line, then shows the descriptive fields and the gated links and moot
 * line, and ends with two rows of buttons. Each action passes profile.id to a callback supplied by
 * the caller. The card holds no state of its own and is redrawn entirely from its parameters.
 */
package net.melsavo.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.melsavo.app.model.WolfProfile

/**
 * Full profile card. canSeeLinks controls the social links, the moot line and the chat action.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.ProfileDetailItem(
    profile: WolfProfile,
    canSeeLinks: Boolean,
    onLikeProfile: (String) -> Unit,
    onOpenDm: (String) -> Unit,
    isMoot: Boolean,
    onReportProfile: (String, String) -> Unit,
    onBlockProfile: (String) -> Unit,
    isBlocked: Boolean
) {
        SurfaceBlock {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The avatar gets the first character of displayName, uppercased. For
                        // example, "luna" gives "L", and an empty displayName gives an empty
                        // string.
                        Avatar(profile.displayName.take(1).uppercase(), size = 76.dp)
                        Column(modifier = Modifier.padding(start = 14.dp)) {
                            Text(
                                    profile.displayName,
                                    style = MaterialTheme.typography.headlineMedium
                            )
                            // The @ is added here, and the parts are joined with middle dots. For
                            // example, handle "luna", age 24 and city "Madrid" give "@luna · 24
                            // años · Madrid".
                            Text(
                                    "@${profile.handle} · ${profile.age} años · ${profile.city}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                Text(profile.species, color = MaterialTheme.colorScheme.tertiary)
                // Gender and orientation share one line, so the middle dot still appears when
                // either value is empty.
                Text("${profile.gender} · ${profile.orientation}")
                // Romance status and bio are shown as plain lines with no label, so empty values
                // produce blank text lines.
                Text(profile.romanceStatus)
                Text(profile.bio)
                // An empty interests list renders "Interesa: " with nothing after it.
                Text("Interesa: ${profile.interests.joinToString(", ")}")
                    // Without canSeeLinks a prompt replaces the social links, so they are never
                    // shown.
                    if (canSeeLinks) SocialLinks(profile) else Text("Desbloquea para ver su enlace.")
                    // The moot line appears only when links are visible and the profile is a
                    // moot.
                    if (canSeeLinks && isMoot) {
                        Text("Sois moots", color = MaterialTheme.colorScheme.primary)
                    }
                    // Like and chat are spaced 10dp apart and wrap onto a new line when the card
                    // is too narrow.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Like is always available and does not depend on canSeeLinks or
                        // isBlocked.
                        Button(
                                onClick = { onLikeProfile(profile.id) },
                                shape = RoundedCornerShape(8.dp)
                        ) { Text("Me interesa") }
                        // Without canSeeLinks the chat button stays enabled and clickable, but the
                        // click does nothing and its label reads "Bloqueado".
                        OutlinedButton(
                                onClick = {
                                    if (canSeeLinks) {
                                        onOpenDm(profile.id)
                                    }
                                },
                                shape = RoundedCornerShape(8.dp)
                        ) {
                            Text(if (canSeeLinks) "Chat" else "Bloqueado")
                        }
                    }
                    // This second FlowRow provides the FlowRowScope that ProfileDetailActions
                    // requires. It also keeps report and block on their own row below like and
                    // chat.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The arguments follow ProfileDetailActions' positional order: report
                        // callback, profile, block callback, blocked flag.
                        ProfileDetailActions(onReportProfile, profile, onBlockProfile, isBlocked)
                    }
        }
}
