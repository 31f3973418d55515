/*
 * Defines top-level line icons as lazily built ImageVectors on a 24×24 grid. Each icon passes one
 * or more SVG path strings to lineVec, which parses each string into its own stroked path with no
 * fill. Because of `lazy`, parsing happens once on first read, and later reads return the same
 * vector.
 */
package vip.minichat.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

    /** 自绘 1.7 描边线性图标；描边用 Color.Black */

    val IcoChat: ImageVector by lazy { lineVec("M4 5h16v11H8l-4 4z") }

    val IcoLink: ImageVector by lazy {

        // Each string becomes a separate path, so the two link halves overlap without joining into
        // one outline.
        lineVec(

            "M10 13a5 5 0 0 0 7 0l2-2a5 5 0 0 0-7-7l-1 1",

            "M14 11a5 5 0 0 0-7 0l-2 2a5 5 0 0 0 7 7l1-1",

        )

    }

    /**
     * The medal circle is drawn as two half-circle arcs, because an SVG arc whose end point equals
     * its start draws nothing. IcoSet and IcoUser use the same trick.
     */
    val IcoVip: ImageVector by lazy {

        // 奖牌圆 + 缎带下摆

        lineVec(

            "M7.8 9a4.2 4.2 0 1 0 8.4 0a4.2 4.2 0 1 0-8.4 0",

            "M8.5 13.3L7 21l5-2 5 2-1.5-7.7",

        )

    }

    /**
     * All eight teeth share one path string. Each M starts a new subpath, so they draw as separate
     * short strokes.
     */
    val IcoSet: ImageVector by lazy {

        // 齿轮：外圈（r8.5）+ 中孔（r3.4）+ 8 条齿线

        lineVec(

            "M3.5 12a8.5 8.5 0 1 0 17 0a8.5 8.5 0 1 0-17 0",

            "M8.6 12a3.4 3.4 0 1 0 6.8 0a3.4 3.4 0 1 0-6.8 0",

            "M12 3.5v1.7M12 18.8v1.7M3.5 12h1.7M18.8 12h1.7M6 6l1.2 1.2M16.8 16.8L18 18M18 6l-1.2 1.2M7.2 16.8L6 18",

        )

    }

    val IcoBell: ImageVector by lazy {

        // 铃铛：圆顶钟身（下口外扩）+ 铃舌

        lineVec(

            "M12 4a6 6 0 0 1 6 6v4l2 3H4l2-3v-4a6 6 0 0 1 6-6z",

            "M10 20a2 2 0 0 0 4 0",

        )

    }

    val IcoFold: ImageVector by lazy {

        // 归档盘：盘盖 + 盘身 + 插槽

        lineVec(

            "M3 5h18v4H3z",

            "M5 9v9a2 2 0 0 0 2 2h10a2 2 0 0 0 2-2V9",

            "M10 13h4",

        )

    }

    val IcoBubble: ImageVector by lazy { lineVec("M21 11.5a8.4 8.4 0 0 1-9 8.4 9 9 0 0 1-4-.9L3 20l1-4.6a8.4 8.4 0 0 1-.9-4A8.5 8.5 0 0 1 12 3a8.4 8.4 0 0 1 9 8.5z") }

    val IcoBolt: ImageVector by lazy { lineVec("M13 3L5 14h6l-1 7 8-11h-6z") }

    val IcoShield: ImageVector by lazy { lineVec("M12 3l7 3v6c0 4.4-3 7.4-7 9-4-1.6-7-4.6-7-9V6z", "M9 12l2 2 4-4") }

    val IcoArchive: ImageVector by lazy {

        // This uses the same lid, body and slot layout as IcoFold, but with square body corners
        // and a lid running from 4 to 20 instead of 3 to 21.
        lineVec("M4 6h16v4H4z", "M6 10v8h12v-8", "M10 14h4")

    }

    val IcoHelp: ImageVector by lazy {

        // The first path repeats the IcoBubble outline exactly, and the second adds a hook and
        // short stem inside it.
        lineVec(

            "M21 11.5a8.4 8.4 0 0 1-9 8.4 9 9 0 0 1-4-.9L3 20l1-4.6a8.4 8.4 0 0 1-.9-4A8.5 8.5 0 0 1 12 3a8.4 8.4 0 0 1 9 8.5z",

            "M9.6 9.6a2.5 2.5 0 1 1 3.4 2.3v1.2",

        )

    }

    val IcoUser: ImageVector by lazy { lineVec("M8.6 8a3.4 3.4 0 1 0 6.8 0a3.4 3.4 0 1 0-6.8 0", "M4.5 20c0-3.6 3.4-6 7.5-6s7.5 2.4 7.5 6") }

    val IcoLogout: ImageVector by lazy { lineVec("M15 4h3a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2h-3", "M10 8l-4 4 4 4", "M6 12h9") }

    /**
     * The 24dp size matches the 24-unit viewport, so one path unit maps to one dp.
     */
    private fun lineVec(vararg parts: String): ImageVector {

        val b = ImageVector.Builder("line", 24.dp, 24.dp, 24f, 24f)

        for (s in parts) {

            b.addPath(

                pathData = PathParser().parsePathString(s).toNodes(),

                stroke = SolidColor(Color.Black),

                strokeLineWidth = 1.7f,

                strokeLineCap = StrokeCap.Round,

                strokeLineJoin = StrokeJoin.Round,

            )

        }

        // Paths are added in argument order, so later strings draw over earlier ones.
        return b.build()

    }
