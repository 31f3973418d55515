/*
 * Springs the value to 1f and suspends until it settles; a damping ratio of 0.42 lets it overshoot
 * first.
 */
package vip.minichat.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun animateScaleIn(scale: Animatable<Float, AnimationVector1D>) {
    scale.animateTo(1f, spring(
        dampingRatio = 0.42f,
        stiffness = 400f,
    ))
}
