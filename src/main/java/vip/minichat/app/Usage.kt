/*
 * An immutable data class bundling plan, used, limit, remaining, percent and vipUntil.
 */
package vip.minichat.app

data class Usage(val plan: String, val used: Int, val limit: Int, val remaining: Int, val percent: Int, val vipUntil: Long)
