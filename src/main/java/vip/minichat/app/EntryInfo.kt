/*
 * Data holder for a URL, owner and plan string, compared by value.
 */
package vip.minichat.app

data class EntryInfo(val url: String, val owner: String, val plan: String)
