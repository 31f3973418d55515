/*
 * Suspends while animating the given value to 1f over a 240 ms tween.
 */
package vip.minichat.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateFadeIn(fade: Animatable<Float, AnimationVector1D>) {
    fade.animateTo(1f, tween(240))
}
