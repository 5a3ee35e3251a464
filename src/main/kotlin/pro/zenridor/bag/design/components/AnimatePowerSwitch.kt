/*
 * Starts the burst and bounce animations at the same time in the receiver scope, so both play
 * together.
 */
package pro.zenridor.bag.design.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.animatePowerSwitch(
    burst: Animatable<Float, AnimationVector1D>,
    bounce: Animatable<Float, AnimationVector1D>,
) {
    // Each launch returns at once, so this function does not wait for either animation to finish.
    launch { animateBurst(burst) }
    launch { animateBounce(bounce) }
}
