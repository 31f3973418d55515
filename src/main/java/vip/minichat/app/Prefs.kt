/*
 * Wraps the private "minichat" SharedPreferences file as typed properties, each read fresh on
 * access and written asynchronously with apply.
 */
package vip.minichat.app

import android.content.Context

class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("minichat", Context.MODE_PRIVATE)
    /**
     * A missing or null string reads back as empty, which MainActivity treats as having no key.
     */
    var key: String
        get() = sp.getString("key", "") ?: ""
        set(v) = sp.edit().putString("key", v).apply()
    var account: String
        get() = sp.getString("account", "") ?: ""
        set(v) = sp.edit().putString("account", v).apply()
    /** Saved chime sound name. */
    var chime: String
        get() = sp.getString("chime", "叮咚") ?: "叮咚"
        set(v) = sp.edit().putString("chime", v).apply()
    /** Whether new messages notify and ring; on when never set. */
    var notify: Boolean
        get() = sp.getBoolean("notify", true)
        set(v) = sp.edit().putBoolean("notify", v).apply()
    var demoGone: String
        get() = sp.getString("demoGone", "") ?: ""
        set(v) = sp.edit().putString("demoGone", v).apply()
    /** Cached client config JSON. */
    var cfgJson: String
        get() = sp.getString("cfgJson", "") ?: ""
        set(v) = sp.edit().putString("cfgJson", v).apply()
    /**
     * Removes only the key; account, chime, notify, demoGone and the cached config stay stored.
     */
    fun logout() { sp.edit().remove("key").apply() }
}
