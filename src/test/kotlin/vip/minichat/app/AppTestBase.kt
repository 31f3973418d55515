/*
 * Prepares each Robolectric screen test with a StubServer and one registered account. The server
 * starts with every test instance, and its base URL and the account key are installed before each
 * test. The server is stopped after each test. Subclasses launch MainActivity, wait on Compose
 * text and feed files back to pickers through the shared helpers.
 */
package vip.minichat.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.minichat.stub.StubServer

/** The screen tests' common ground: the stand-in service with one account whose key is stored, and a compose rule. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    protected val stub = StubServer().start()
    protected val acct = StubServer.Account("shop", "secret1").also { stub.accounts["shop"] = it }
    protected val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * The base property is set before any launch. The key goes into both Prefs and Api.key, so the
     * launched activity and direct Api calls carry the same key.
     */
    @Before fun pointAtStub() {
        System.setProperty("minichat.base", stub.base)
        Prefs(app).key = acct.key
        Api.key = acct.key
    }

    @After fun stopStub() = stub.stop()

    protected fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Polls for up to 5 seconds until some node contains text as a substring, or with present =
     * false until no node does. waitUntil throws on timeout.
     */
    protected fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * Writes an 8×8 PNG into the cache directory and returns the File, so picker tests send real
     * image bytes.
     */
    protected fun pngFile(name: String) = File(app.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Answers the picker the screen just opened with the file. */
    protected fun pick(sc: ActivityScenario<MainActivity>, file: File) = sc.onActivity { a ->
        val sa = shadowOf(a)
        // Takes the intent of the activity most recently started for result and replies RESULT_OK
        // with a file URI. The screen's result handler then runs as if that file was chosen.
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}
