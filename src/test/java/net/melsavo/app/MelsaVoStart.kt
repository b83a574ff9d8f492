/*
 * Smoke test for the start screen. Once step 1 of the wizard shows, it walks the unmerged
 * semantics tree depth first and collects plain texts, and editable texts in brackets. It prints
 * them and checks three expected labels. Under native graphics, it then draws the activity's decor
 * view into a bitmap and writes it as a PNG under target/.
 */
package net.melsavo.app

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): opens MainActivity under Robolectric, prints the texts on the screen and
 * writes target/melsavo-start.png. Run alone with `mvn -B test -Dtest=MelsaVoStart`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MelsaVoStart : AppTest() {
    @Test
    fun opensOnTheSignUpWizard() {
        waitFor("Paso 1 de 6")
        val texts = mutableListOf<String>()
        // The unmerged tree keeps each text on its own node, and children are visited in order.
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.children.forEach(::collect)
        }
        collect(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        texts.forEach { println("pantalla: $it") }
        assertTrue(texts.containsAll(listOf("Paso 1 de 6", "Email", "Continuar con el email")))

        val bitmap = rule.activity.window.decorView.drawToBitmap(Bitmap.Config.ARGB_8888)
        val png = File("target/melsavo-start.png")
        png.outputStream().use { assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        println("captura: ${png.absolutePath} ${bitmap.width}x${bitmap.height}")
    }
}
