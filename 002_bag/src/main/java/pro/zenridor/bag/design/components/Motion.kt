/*
 * Animates how elements appear on screen by driving graphicsLayer alpha, scale, blur or horizontal
 * offset from an animated progress value. bagAppear plays once when the element enters
 * composition, bagEnterExit follows the enter and exit transition of an AnimatedVisibilityScope,
 * and bagShake replays whenever its key changes. The first two read LocalLiteGraphics to drop
 * scale and blur on lite graphics.
 */
package pro.zenridor.bag.design.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.spring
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

/**
 * Элемент «проявляется» из лёгкого блюра+масштаба.
 * При lite-графике остаётся только прозрачность.
 */
fun Modifier.bagAppear(): Modifier = composed {
    val lite = LocalLiteGraphics.current
    // Remembered so progress survives recomposition; LaunchedEffect(Unit) starts it only once per
    // entry into composition.
    val p = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        p.animateTo(1f)
    }
    graphicsLayer {
        val t = p.value
        alpha = t
        if (!lite) {
            // Scale runs from 0.95 at t=0 to 1 at t=1; t=0.5 gives 0.975.
            val s = 0.95f + (1f - 0.95f) * t
            scaleX = s; scaleY = s
            val b = (1f - t) * 6.dp.toPx()
            // Blur shrinks from 6dp to 0; once it drops below 0.5px the effect is removed, so a
            // settled element carries no render effect.
            renderEffect = if (b > 0.5f) BlurEffect(b, b, TileMode.Decal) else null
        }
    }
}

/** Тонкое входное/выходное анимирование шторки/вкладки (масштаб + блюр). */
@Composable
fun Modifier.bagEnterExit(scope: AnimatedVisibilityScope, scale: Boolean = true): Modifier {
    // On lite graphics the modifier is returned unchanged and no transition animation is created.
    if (LocalLiteGraphics.current) return this
    val t by scope.transition.animateFloat(
        transitionSpec = {
            if (targetState == EnterExitState.Visible)
                tween(220, easing = BagMotion.enter)
            else tween(140, easing = BagMotion.exit)
        }, label = "enterExit"
    ) { if (it == EnterExitState.Visible) 1f else 0f }
    return graphicsLayer {
        val v = t
        if (scale) { val s = 0.95f + (1f - 0.95f) * v; scaleX = s; scaleY = s }
        val b = (1f - v) * 6.dp.toPx()
        renderEffect = if (b > 0.5f) BlurEffect(b, b, TileMode.Decal) else null
    }
}

/**
 * Короткий горизонтальный рывок, запускается при смене [key].
 * Только геометрия.
 */
fun Modifier.bagShake(key: Any?): Modifier = composed {
    val x = remember { Animatable(0f) }
    LaunchedEffect(key) {
        // A null key produces no shake.
        if (key == null) return@LaunchedEffect
        x.snapTo(0f)
        x.animateTo(
            0f,
            spring(dampingRatio = Spring.DampingRatioHighBouncy),
            initialVelocity = 300f
        )
    }
    graphicsLayer { translationX = x.value.dp.toPx() }
}
