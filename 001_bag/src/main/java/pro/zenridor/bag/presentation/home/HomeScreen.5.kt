package pro.zenridor.bag.presentation.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import pro.zenridor.bag.design.BagMotion
import pro.zenridor.bag.design.LocalLiteGraphics

// Draws the recent download speed as a graph with an animated reveal and shift.
@Composable
private fun SpeedGraph(down0: Double, modifier: Modifier) {
    // A preview curve, when set, replaces the live samples.
    val preview = SpeedPreview.points
    val sample = SpeedPreview.down ?: down0
    val points = remember {
        mutableStateListOf<Float>().apply { preview?.let { addAll(it) } }
    }
    val lite = LocalLiteGraphics.current
    val shift = remember { Animatable(0f) }
    // Keyed on down0 alone, so a new sample is added only when the live value changes, not the
    // preview value.
    LaunchedEffect(down0) {
        if (preview == null) {
            // Negative readings are stored as 0.
            points += sample.toFloat().coerceAtLeast(0f)
            // Keep at most 31 samples by dropping the oldest, so the graph always spans a fixed
            // window.
            while (points.size > 31) points.removeAt(0)
            // Only a peak of at least 4000 triggers the slide animation.
            val spike = (points.maxOrNull() ?: 0f) >= 4_000f
            // A single point has nothing to slide against.
            if (!lite && spike && points.size > 1) {
                // Slide 1 -> 0 so the already drawn graph glides in as the new
                // sample enters.
                shift.snapTo(1f)
                shift.animateTo(0f, tween(500, easing = FastOutSlowInEasing))
            }
        }
    }
    // The axis never drops below a fixed floor; animate it so a new peak
    // glides in instead of snapping.
    val topMbit = animateFloatAsState(
        targetValue = (points.maxOrNull() ?: 0f).coerceAtLeast(32_000f),
        animationSpec = tween(
            durationMillis = if (lite) 0 else 900,
            easing = FastOutSlowInEasing,
        ),
    )
    // When lite or a preview is shown, progress starts at 1, so the reveal below does nothing.
    val revealProgress = remember { Animatable(if (!lite && preview == null) 0f else 1f) }
    LaunchedEffect(Unit) {
        revealProgress.animateTo(1f, animationSpec = tween(700, easing = BagMotion.enter))
    }
    Canvas(
        modifier.graphicsLayer {
            compositingStrategy = CompositingStrategy.Offscreen
            // Clipping keeps the sliding graph inside the canvas bounds.
            clip = true
        },
    ) {
        drawSpeedGraph(points, shift, revealProgress, topMbit, this)
    }
}
