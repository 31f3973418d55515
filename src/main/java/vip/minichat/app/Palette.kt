package vip.minichat.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * App palette. The green colors are read through a global "vip" flag, so composables that use them
 * re-render in the VIP look simply by flipping [Palette.vip].
 */
object Palette {
    /** Global VIP-look switch. Composables read the colors below, so they refresh automatically. */
    var vip by mutableStateOf(false)

    /**
     * Fixed colors do not change with vip.
     */
    val bg = Color(0xFFF6F8F7)        // page background
    val card = Color(0xFFFFFFFF)
    val ink = Color(0xFF1B211D)       // primary text
    val ink2 = Color(0xFF4A554E)
    val ink3 = Color(0xFF7C8781)
    val line = Color(0xFFE3E9E5)
    val soft = Color(0xFFF1F4F2)

    // Status / accents
    val red = Color(0xFFC2413B)
    val blue = Color(0xFF2F6FC2)
    val gold = Color(0xFFC9A227)
    val goldDeep = Color(0xFF3A2C12)

    /**
     * Getters, not stored values, so each read inside a composable sees vip and recomposes when it
     * flips. A plain val would keep the first color.
     */
    val green: Color get() = if (vip) Color(0xFFB0893C) else Color(0xFF2F9E50)
    val greenDark: Color get() = if (vip) Color(0xFF8A6A2A) else Color(0xFF26833F)
    val greenSoft: Color get() = if (vip) Color(0xFFFBF4E3) else Color(0xFFEAF6EE)
}
