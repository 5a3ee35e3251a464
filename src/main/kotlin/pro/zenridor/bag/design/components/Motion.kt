/*
 * Three modifiers animate a layout's graphics layer: a one-time fade, scale and blur on entry, a
 * scale and blur driven by an AnimatedVisibility enter/exit transition, and a horizontal shake
 * replayed whenever a key changes. Progress lives in Animatable or transition state and is read
 * inside graphicsLayer, so each frame updates the layer without recomposing. LocalLiteGraphics
 * drops the scale and blur.
 */
package pro.zenridor.bag.design.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagMotion
import pro.zenridor.bag.design.LocalLiteGraphics

fun Modifier.bagAppear(): Modifier = composed {
    val lite = LocalLiteGraphics.current
    val p = remember { Animatable(0f) }
    // Keyed on Unit, the animation runs once per call site and does not replay on recomposition.
    LaunchedEffect(Unit) {
        p.animateTo(1f, tween(220, 0, BagMotion.enter))
    }
    graphicsLayer {
        val t = p.value
        alpha = t
        if (!lite) {
            // Scale goes from 0.95 up to 1, so t = 0.5 gives 0.975; blur shrinks from 6dp to zero
            // and is removed once under half a pixel.
            val s = 0.95f + (1f - 0.95f) * t
            scaleX = s; scaleY = s
            val blurPx = (6.dp.toPx()) * (1f - t)
            renderEffect = if (blurPx > 0.5f) {
                BlurEffect(blurPx, blurPx, TileMode.Decal)
            } else null
        }
    }
}

/**
 * Screen enter/exit transition. Lite mode skips it.
 */
@Composable
fun Modifier.bagEnterExit(scope: AnimatedVisibilityScope, scale: Boolean = true): Modifier {
    if (LocalLiteGraphics.current) return this
    // Targets 1 while Visible and 0 otherwise; entering takes 220ms, exiting 140ms.
    val t by scope.transition.animateFloat(
        transitionSpec = {
            if (targetState == EnterExitState.Visible) tween(220, 0, BagMotion.enter)
            else tween(140, 0, BagMotion.exit)
        },
        label = "enterExit",
    ) { if (it == EnterExitState.Visible) 1f else 0f }
    return graphicsLayer {
        val v = t
        if (scale) {
            val s = 0.95f + (1f - 0.95f) * v
            scaleX = s; scaleY = s
        }
        val blurPx = (6.dp.toPx()) * (1f - v)
        renderEffect = if (blurPx > 0.5f) BlurEffect(blurPx, blurPx, TileMode.Decal) else null
    }
}

fun Modifier.bagShake(key: Any?): Modifier = composed {
    val x = remember { Animatable(0f) }
    LaunchedEffect(key) {
        // A new key cancels any running shake, which restarts from the current offset.
        if (key == null) return@LaunchedEffect
        // Eight 38ms steps, about 304ms, with dp offsets that shrink back to zero.
        val seq = floatArrayOf(0f, -7f, 6f, -5f, 4f, -3f, 2f, 0f)
        for (target in seq) {
            x.animateTo(target, tween(38, easing = LinearEasing))
        }
    }
    graphicsLayer { translationX = x.value.dp.toPx() }
}
