@file:JvmName("MainActivityKt")

package vip.minichat.app

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import java.util.Calendar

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
    // Zero or negative timestamps show nothing instead of a 1970 date.
    if (at <= 0) return ""
    val d = Calendar.getInstance().apply { timeInMillis = at }
    val now = Calendar.getInstance()
    // The year is compared too, so the same day last year does not count as today.
    val sameDay = d.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
            d.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    // MONTH is zero-based, hence +1: 14:05 today gives "14:05", March 7 gives "3/7".
    return if (sameDay) String.format("%02d:%02d", d.get(Calendar.HOUR_OF_DAY), d.get(Calendar.MINUTE))
    else "${d.get(Calendar.MONTH) + 1}/${d.get(Calendar.DAY_OF_MONTH)}"
}

/** App version name from the package, "1.0" if unavailable. */
fun appVersionName(ctx: Context): String = try {
    // versionName can be null, and any lookup failure also falls back.
    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1.0"
} catch (e: Throwable) { "1.0" }
