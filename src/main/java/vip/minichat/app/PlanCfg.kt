/*
 * Immutable value grouping a plan's price, days, old, badge and url.
 */
package vip.minichat.app

data class PlanCfg(val price: Int, val days: Int, val old: Int, val badge: String, val url: String)
