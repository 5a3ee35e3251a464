/*
 * Shared animation timings as plain millisecond Ints, plus three cubic-bezier easing curves for
 * Compose animation specs.
 */
package pro.zenridor.bag.design

import androidx.compose.animation.core.CubicBezierEasing

/** Durations (ms) and easings. */
object BagMotion {
    const val fast = 120
    const val normal = 300
    const val slow = 500

    val standard = CubicBezierEasing(0.2f, 0f, 0f, 1f)
    val emphasized = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)
    val exit = CubicBezierEasing(0.3f, 0f, 0.8f, 0.15f)
}
