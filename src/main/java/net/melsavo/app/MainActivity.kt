package net.melsavo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import net.melsavo.app.ui.MelsaVoRoot

/**
 * MainActivity: punto de entrada de la app.
 * setContent {} le dice a Android: "en vez de usar XML, yo (Compose)
 * me encargo de dibujar todo".
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Compose draws the whole screen from here, so this activity never inflates an XML layout.
        setContent { MelsaVoRoot() }
    }
}
