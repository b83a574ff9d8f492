/*
 * Shows the current user's own profile summary: a fixed avatar letter, a title with the email or a
 * fallback handle, and a settings hint. Below these come a button that calls
 * onSendVerificationEmail and, for admins, a role marker. It keeps no state, and all its content
 * comes from its three parameters.
 */
package net.melsavo.app.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The children go straight into the caller's layout with no wrapping Column, so the caller's
 * container decides how the row, spacers, texts and button are stacked.
 */
@Composable
internal fun ProfileTabContent(
    onSendVerificationEmail: () -> Unit,
    isAdmin: Boolean,
    currentEmail: String
) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar("W")
                    Column(modifier = Modifier.padding(start = 12.dp)) {
                        Text("Tu perfil", style = MaterialTheme.typography.titleLarge)
                        // ifBlank shows "@melsavo" when currentEmail is empty or only whitespace.
                        // For example, "  " shows the fallback.
                        Text(
                                currentEmail.ifBlank { "@melsavo" },
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
                Text("Edita tu perfil, fotos, privacidad, bloqueos y notificaciones.")
                Spacer(Modifier.height(12.dp))
                // The click is forwarded unchanged, and the button appears whatever the admin flag
                // or email value is.
                Button(
                        onClick = onSendVerificationEmail,
                        shape = RoundedCornerShape(8.dp)
                ) { Text("Enviar verificación de correo") }
                // The 10dp spacer and the admin line appear together only when isAdmin is true, so
                // non-admins get no extra gap at the end.
                if (isAdmin) {
                    Spacer(Modifier.height(10.dp))
                    Text("Rol admin activo", color = MaterialTheme.colorScheme.primary)
                }
}
