// The start on this machine, not part of the app: runs the stand-in service (StubServer) on localhost and
// MainActivity under Robolectric pointed at it, prints the text on screen and writes target/screen.png.
// README: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package vip.minichat.stub

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import vip.minichat.app.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)) + n.children.flatMap { texts(it) }

    @Test fun start() {
        val stub = StubServer().start()
        System.setProperty("minichat.base", stub.base)
        println("MiniChat stand-in service at ${stub.base}")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            println("On screen:")
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
            val png = File("target/screen.png")
            png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${png.absolutePath}")
        }
        stub.stop()
    }
}
