/*
 * Moves the value to 1 over 800 ms with fast-out-slow-in easing, so it rises quickly then slows
 * near the end.
 */
package pro.zenridor.bag.design.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateBurst(burst: Animatable<Float, AnimationVector1D>) {
    burst.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 800, easing = FastOutSlowInEasing),
    )
}
