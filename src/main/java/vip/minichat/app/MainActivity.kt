package vip.minichat.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Surface
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {

    // The permission result itself is not used.
    private val askNotify = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val prefs = Prefs(this)
        // Set before the service starts and the UI composes, so both see the stored key, or an
        // empty one when logged out.
        Api.key = prefs.key

        // Android 13+ needs runtime permission for POSTING notifications.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Start the background service if already logged in.
        if (prefs.key.isNotEmpty()) NotifyService.start(this)

        setContent {
            MiniChatTheme {
                Surface(color = Palette.bg) { Root(prefs) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AppVisible.foreground = true
        // Prefs is re-read here because login or logout may have changed the key since onCreate.
        if (Prefs(this).key.isNotEmpty()) {
            NotifyService.start(this)
            NotifyService.clearBadge(this)   // opened the app → reset the badge
        }
    }
    /**
     * Cleared before super.onPause so nothing treats the app as visible while it pauses.
     */
    override fun onPause() { AppVisible.foreground = false; super.onPause() }
}
