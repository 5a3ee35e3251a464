/*
 * Suspends while a caller-owned Animatable runs from its current value to 1 over 650ms; resetting
 * it between bursts is left to the caller.
 */
package pro.zenridor.bag.design.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * One-shot 650ms burst: animates [burst] to 1.
 */
suspend fun animateBurst(burst: Animatable<Float, AnimationVector1D>) {
    burst.animateTo(1f, animationSpec = tween(650))
}
