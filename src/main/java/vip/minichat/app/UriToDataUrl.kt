package vip.minichat.app

import android.content.Context
import android.net.Uri
import android.util.Base64

/** Reads a picked image into a base64 data URL; null when it cannot be read. */
fun uriToDataUrl(ctx: Context, uri: Uri): String? = runCatching {
    val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    if (bytes.isEmpty()) return null
    val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
    "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
}.getOrNull()
