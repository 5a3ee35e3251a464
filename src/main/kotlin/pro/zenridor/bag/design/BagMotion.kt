package pro.zenridor.bag.design

import androidx.compose.animation.core.CubicBezierEasing

/** Motion: durations (ms) and easings. */
object BagMotion {
    /**
     * Durations in milliseconds, suitable for a tween's durationMillis.
     */
    const val fast = 120
    const val normal = 300
    const val slow = 500

    /**
     * Default curve. Its second control point (0, 1) gives a quick start and a long, gentle settle
     * into rest.
     */
    val standard: CubicBezierEasing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

    /** Emphasized easing: fast out of rest, long settle. */
    val emphasized: CubicBezierEasing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)

    /** Decelerate into rest (ease-out). */
    val exit: CubicBezierEasing = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)
    /** Snappy ease-out for in-place feedback. */
    val enter: CubicBezierEasing = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)
    /** Ease-in-out for continuous motion. */
    val move: CubicBezierEasing = CubicBezierEasing(0.65f, 0f, 0.35f, 1f)
}
