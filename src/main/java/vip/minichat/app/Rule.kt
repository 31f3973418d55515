/*
 * Pairs two strings, k and r, with data-class equality and copy.
 */
package vip.minichat.app

data class Rule(val k: String, val r: String)
