/*
 * Data holder of three string values with value-based equality and copy.
 */
package vip.minichat.app

data class EntCfg(val k: String, val f: String, val v: String)
