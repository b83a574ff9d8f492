package net.melsavo.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import net.melsavo.app.R

/** The MelsaVo mark, shown on the sign-up form and in the home top bar. */
@Composable
fun WolfLogo() {
    Image(painterResource(R.drawable.melsavo_mark), contentDescription = "MelsaVo", modifier = Modifier.size(40.dp))
}
