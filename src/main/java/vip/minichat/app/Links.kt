/*
 * Finds web addresses in text and turns them into tappable underlined links. One regex matches
 * explicit http(s)/www addresses or bare domains with a listed suffix. hasLink uses that regex for
 * a yes/no test.
 */
package vip.minichat.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration

// ── 链接识别：裸域名/www 也可点 ──
private val URL_FIND = Regex(
    "(?i)" +
            "(?:https?://|www\\.)[^\\s<>\"']+" +
            "|(?<![\\w@./-])(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+(?:com|cn|net|org|top|vip|io|co|me|info|xyz|site|" +
            "shop|cc|tv|app|dev|ai|ltd|online|store|tech|club|live|fun|pro|biz|link|wang|xin|cool|work|space|website|" +
            "today|life|world|news|art|design|email|group|company|plus|team|center|social|studio|zone|cloud|host|" +
            "press|wiki|blog|page|one|run|show|tools|trade|video|works)(?::\\d{2,5})?(?:/[^\\s<>\"']*)?"
)

private val URL_TAIL_STOP = ".!,;:?)]}\"'。，；：！？）】」』…、"

fun trimUrlEnd(u: String): String {
    var s = u
    // For example, "a.com)。" loses "。" and ")" and becomes "a.com".
    while (s.isNotEmpty() && (s.last() in URL_TAIL_STOP || s.last().isWhitespace())) s = s.dropLast(1)
    return s
}

fun withHttps(u: String): String {
    val s = u.trim()
    return if (s.startsWith("http://", true) || s.startsWith("https://", true)) s else "https://$s"
}

fun hasLink(raw: String) = URL_FIND.containsMatchIn(raw)

@Composable
fun linkified(raw: String, color: Color): AnnotatedString = remember(raw, color) {
    buildAnnotatedString {
        var i = 0
        for (m in URL_FIND.findAll(raw)) {
            val s = trimUrlEnd(m.value)
            if (s.length < 4) continue // 太短的误报跳过
            append(raw.substring(i, m.range.first))
            pushLink(LinkAnnotation.Url(withHttps(s), TextLinkStyles(SpanStyle(color = color, textDecoration = TextDecoration.Underline))))
            append(s)
            pop()
            // The index advances past the trimmed text only, so stripped punctuation is appended
            // as plain text with the next gap or the tail.
            i = m.range.first + s.length
        }
        if (i < raw.length) append(raw.substring(i))
    }
}
