/*
 * Process-wide bitmap store keyed by string, where both accessors lock on the same object and
 * reads refresh recency.
 */
package vip.minichat.app

import android.graphics.Bitmap

// ── 图片内存缓存（按访问顺序淘汰，最多 24 张）──
object ImageMem {
    private val map = object : LinkedHashMap<String, Bitmap>(8, 0.75f, true) {
        // This is checked after each insert, so adding a 25th bitmap drops the one least recently
        // read or written.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>) = size > 24
    }

    @Synchronized
    fun get(k: String): Bitmap? = map[k]

    @Synchronized
    fun put(k: String, v: Bitmap) {
        map[k] = v
    }
}
