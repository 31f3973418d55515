/*
 * Hosts the Compose UI and keeps process-wide state in step with the activity lifecycle. onCreate
 * copies the stored key into Api.key, asks for notification permission on API 33 and up, calls
 * NotifyService.start when a key is stored, and shows Root inside the theme. onResume and onPause
 * switch AppVisible.foreground. Free helpers format list times and read the package version name.
 */
package vip.minichat.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import java.util.Calendar

class MainActivity : ComponentActivity() {

    // The permission result itself is not used.
    private val askNotify = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val prefs = Prefs(this)
        // The key is copied before setContent, so it is already in place when Root is first
        // composed.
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
        // A fresh Prefs is read on every resume, so a key saved or cleared since onCreate is
        // honored; an empty key skips both the service start and the badge reset.
        if (Prefs(this).key.isNotEmpty()) {
            NotifyService.start(this)
            NotifyService.clearBadge(this)   // opened the app → reset the badge
        }
    }
    override fun onPause() { AppVisible.foreground = false; super.onPause() }
}

/** Mirror the palette into the Material theme (light). */
@Composable
fun MiniChatTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Palette.green,
            onPrimary = Color.White,
            background = Palette.bg,
            surface = Color.White,
            onSurface = Palette.ink,
            surfaceContainer = Color.White,
            surfaceContainerHigh = Color.White,
            surfaceContainerHighest = Color.White,
        ),
        content = content,
    )
}

/** "12:34" for today, otherwise "month/day"; used for list rows. */
fun fmtTime(at: Long): String {
    // A zero or negative time gives an empty label.
    if (at <= 0) return ""
    val d = Calendar.getInstance().apply { timeInMillis = at }
    val now = Calendar.getInstance()
    // Both year and day-of-year must match, so the same date one year earlier still falls through
    // to the month/day form.
    val sameDay = d.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
            d.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    // Calendar.MONTH starts at zero, hence the +1: March 5 of another day gives "3/5", while 9:07
    // today gives "09:07".
    return if (sameDay) String.format("%02d:%02d", d.get(Calendar.HOUR_OF_DAY), d.get(Calendar.MINUTE))
    else "${d.get(Calendar.MONTH) + 1}/${d.get(Calendar.DAY_OF_MONTH)}"
}

/** App version name from the package, "1.0" if unavailable. */
fun appVersionName(ctx: Context): String = try {
    // A null versionName and any thrown error both give "1.0".
    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1.0"
} catch (e: Throwable) { "1.0" }
