/*
 * An exception whose message is always the fixed text "unauthorized".
 */
package vip.minichat.app

class Unauthorized : Exception("unauthorized")
