/*
 * Springs the value to 1 with damping below 1, so it overshoots and settles back; the caller sets
 * the start value.
 */
package pro.zenridor.bag.design.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun animateBounce(bounce: Animatable<Float, AnimationVector1D>) {
    bounce.animateTo(
        targetValue = 1f,
        animationSpec = spring<Float>(dampingRatio = 0.45f, stiffness = 400f),
    )
}
