/*
 * Shows the report and block buttons for one profile inside an enclosing FlowRow and passes the
 * profile id to callbacks supplied by the caller. The block button's label follows isBlocked.
 */
package net.melsavo.app.ui.home

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import net.melsavo.app.model.WolfProfile

/**
 * As a FlowRowScope extension it can only be called inside a FlowRow, which places the two buttons
 * side by side and wraps them when space runs out.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ProfileDetailActions(
    onReportProfile: (String, String) -> Unit,
    profile: WolfProfile,
    onBlockProfile: (String) -> Unit,
    isBlocked: Boolean
) {
                // The report reason is a fixed string, so every report from this button sends the
                // same text with the profile id.
                OutlinedButton(
                        onClick = {
                            onReportProfile(profile.id, "Perfil sospechoso o abusivo")
                        },
                        shape = RoundedCornerShape(8.dp)
                ) {
                    Text("Reportar")
                }
                // The same callback fires whether the label says block or unblock. isBlocked only
                // changes the text, so the caller decides which action to take.
                OutlinedButton(
                        onClick = { onBlockProfile(profile.id) },
                        shape = RoundedCornerShape(8.dp)
                ) {
                    Text(if (isBlocked) "Desbloquear" else "Bloquear")
                }
}
