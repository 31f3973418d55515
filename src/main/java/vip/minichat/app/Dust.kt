/*
 * Movable, spinning, fading drawing particle: position, velocity, size, rotation, alpha and a
 * fixed color.
 */
package vip.minichat.app

import androidx.compose.ui.graphics.Color

class Dust(
    var x: Float,
    var y: Float,
    var vx: Float,
    var vy: Float,
    var w: Float,
    var h: Float,
    var rot: Float,
    var vr: Float,
    var a: Float,
    val c: Color,
)
