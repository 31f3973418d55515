package vip.minichat.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/**
 * Returns the byte size, or -1 when neither the query nor the descriptor yields one.
 */
internal fun uriSize(ctx: Context, uri: Uri): Long {
    var size = -1L
    runCatching {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst() && !c.isNull(0)) size = c.getLong(0)
        }
    }
    // Fall back to the descriptor length when the provider reports no size.
    if (size < 0) runCatching { ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L }
        .onSuccess { size = it }
    return size
}
