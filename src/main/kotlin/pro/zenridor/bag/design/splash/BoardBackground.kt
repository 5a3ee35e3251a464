/*
 * Paints a shared app backdrop (background fill, a cross-fading accent aurora and a stippled board
 * picture) behind content, and lets elements below it redraw slices of that backdrop so they can
 * fade into it. BoardBackground owns one Backdrop, records its window origin and size on layout,
 * caches the board picture per size and publishes the Backdrop through LocalBackdrop. BackdropFade
 * and scrollTopFade read that local, shift by the gap between their own window position and the
 * backdrop origin, redraw the backdrop clipped to their bounds, and cut it down with a gradient
 * mask using DstIn. Without a BoardBackground above them, neither draws anything extra.
 */
package pro.zenridor.bag.design.splash

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import kotlin.random.Random
import pro.zenridor.bag.design.BagColors

/** The shared backdrop of the app background (aurora behind a static board
 * picture), provided so overlays can sample it. */
internal val LocalBackdrop = staticCompositionLocalOf<Backdrop?> { null }

@Composable
fun BoardBackground(
    accent: Color,
    strong: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Seeding to with the first accent makes the effect's first run return early, so no cross-fade
    // plays on entry.
    val backdrop = remember { Backdrop().apply { to = accent } }
    backdrop.strong = strong
    // Keyed on accent, so a new accent cancels a running fade and restarts from the current mix.
    LaunchedEffect(accent) {
        if (accent == backdrop.to) return@LaunchedEffect
        // The image kept for fading out is whichever was more visible. Fading A to B, a switch to
        // C at mix 0.3 keeps from = A; at mix 0.8 it takes from = B.
        backdrop.from = if (backdrop.mix.value >= 0.5f) backdrop.to else backdrop.from
        backdrop.to = accent
        // Snapping to 0 first makes the new target start invisible over the old one, then it fades
        // in over 700 ms.
        backdrop.mix.snapTo(0f)
        backdrop.mix.animateTo(1f, tween(700))
    }
    Box(
        modifier
            .background(BagColors.background)
            .onGloballyPositioned {
                // Overlays subtract this origin from their own window position to line up their
                // redraw of the backdrop.
                backdrop.origin = it.positionInWindow()
                backdrop.size = it.size.toSize()
            },
    ) {
        Spacer(
            Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithCache {
                    val g = BoardGeo(size)
                    // drawWithCache reruns this when the size changes, so the stipple is recorded
                    // once per size rather than every frame.
                    backdrop.board = picture(size) { drawBoard(g) }
                    onDrawBehind { drawBackdrop(backdrop, size) }
                },
        )

        // Content is a later Box child, so it paints above the backdrop Spacer.
        CompositionLocalProvider(LocalBackdrop provides backdrop) { content() }
    }
}

/** Draws the backdrop: background fill, the cross-fading aurora images and the board picture. */
private fun DrawScope.drawBackdrop(b: Backdrop, sz: Size) {
    // The solid fill goes down first so translucent aurora and board layers blend over the app
    // colour.
    drawRect(BagColors.background, size = sz)
    val dst = IntSize(sz.width.toInt(), sz.height.toInt())
    val m = b.mix.value
    // The outgoing aurora stays at full opacity under the incoming one and is skipped once mix
    // reaches 1.
    b.from?.let { if (m < 1f) drawImage(b.aurora(it, sz, this), dstSize = dst, filterQuality = FilterQuality.Low) }
    val cur = b.to
    if (cur != null) {
        drawImage(
            b.aurora(cur, sz, this),
            dstSize = dst,
            alpha = if (b.from == null) 1f else m,
            filterQuality = FilterQuality.Low,
        )
    }
    // The board picture sits on top of both aurora layers.
    b.board?.let { drawImage(it) }
}

/** Fades a region of the screen into the app background (no opaque card). */
@Composable
fun BackdropFade(modifier: Modifier = Modifier, fromBottom: Boolean = true) {
    // Without a provided Backdrop this emits nothing at all.
    val backdrop = LocalBackdrop.current ?: return
    var origin by remember { mutableStateOf(Offset.Zero) }
    Spacer(
        modifier
            .onGloballyPositioned { origin = it.positionInWindow() }
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithCache {
                val mask = if (fromBottom) {
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.55f to Color.Black.copy(alpha = 0.7f),
                        1f to Color.Black,
                    )
                } else {
                    Brush.verticalGradient(
                        0f to Color.Black,
                        0.45f to Color.Black.copy(alpha = 0.7f),
                        1f to Color.Transparent,
                    )
                }
                onDrawBehind {
                    // Example: this element at window (0, 600) over a backdrop at (0, 0) shifts
                    // the backdrop up 600 px, so backdrop row 600 lands on this element's top
                    // edge.
                    val d = origin - backdrop.origin
                    // Clip the translated backdrop to this element's bounds.
                    clipRect {
                        translate(-d.x, -d.y) { drawBackdrop(backdrop, backdrop.size) }
                    }
                    // DstIn keeps the drawn backdrop only where the mask is opaque. The Offscreen
                    // layer limits this to this element's own pixels, so whatever lies beneath is
                    // not erased.
                    drawRect(mask, blendMode = BlendMode.DstIn)
                }
            },
    )
}

/** Fades a modifier-based scroller (verticalScroll / LazyColumn) out at the top
 * once it has been scrolled. */
fun Modifier.scrollTopFade(state: ScrollableState, height: Dp = 24.dp): Modifier = composed {
    val backdrop = LocalBackdrop.current ?: return@composed this
    // derivedStateOf passes on only changes of canScrollBackward, not every scroll offset.
    val moved by remember(state) { derivedStateOf { state.canScrollBackward } }
    val shown by animateFloatAsState(if (moved) 1f else 0f, tween(180))
    var origin by remember { mutableStateOf(Offset.Zero) }
    this
        .onGloballyPositioned { origin = it.positionInWindow() }
        .drawWithContent {
            drawContent()
            val a = shown
            // Skips the layer and backdrop redraw while the fade is effectively hidden.
            if (a <= 0.01f) return@drawWithContent
            // The strip never exceeds the element's height.
            val h = height.toPx().coerceAtMost(size.height)
            val strip = Rect(0f, 0f, size.width, h)
            // Opened after drawContent, this layer starts empty, so the DstIn mask below trims
            // only the backdrop copy and not the scrolled content.
            drawContext.canvas.saveLayer(strip, Paint())
            val d = origin - backdrop.origin
            // Clip the backdrop to the strip — a full-screen translated blit would
            // otherwise paint over whatever sits beneath the scroll region.
            clipRect(0f, 0f, size.width, h) {
                translate(-d.x, -d.y) { drawBackdrop(backdrop, backdrop.size) }
            }
            // With a = 1 and a 24 dp strip, the backdrop fully covers the top edge, is 60% opaque
            // at 12 dp and clear at 24 dp.
            val mask = Brush.verticalGradient(
                0f to Color.Black.copy(alpha = a),
                0.5f to Color.Black.copy(alpha = 0.6f * a),
                1f to Color.Transparent,
                endY = h,
            )
            drawRect(mask, size = Size(size.width, h), blendMode = BlendMode.DstIn)
            // Closes the saveLayer and composites the masked strip over the content.
            drawContext.canvas.restore()
        }
}

/** A vertically scrolling modifier with the top-edge fade. */
fun Modifier.fadingVerticalScroll(): Modifier = composed {
    val s = rememberScrollState()
    // The same ScrollState drives both. Placing the fade before verticalScroll keeps the strip at
    // the viewport top instead of scrolling with the content.
    scrollTopFade(s).verticalScroll(s)
}

internal fun DrawScope.drawAurora(state: Color, strong: Boolean, size: Size) {
    // Radii use the larger side so the glows scale with the screen in either orientation;
    // 1080x1920 gives m = 1920 and an accent radius near 1190 px.
    val m = maxOf(size.width, size.height)
    // Brand sheen at the top, an accent glow and a vignette.
    val g = BagColors.glow
    drawRect(
        brush = Brush.verticalGradient(
            listOf(BagColors.brand.copy(alpha = 0.035f * g), Color.Transparent),
            endY = size.height * 0.6f,
        ),
        size = size,
    )
    // The accent glow is centred at 27% height; strong raises its inner alpha from 0.13 to 0.24 of
    // glow.
    drawRect(
        brush = Brush.radialGradient(
            listOf(
                state.copy(alpha = if (strong) 0.24f * g else 0.13f * g),
                state.copy(alpha = if (strong) 0.08f * g else 0.04f * g),
                Color.Transparent,
            ),
            center = Offset(size.width * 0.5f, size.height * 0.27f),
            radius = m * 0.62f,
        ),
        size = size,
    )
    // The vignette darkens outward from 40% height.
    drawRect(
        brush = Brush.radialGradient(
            listOf(Color.Transparent, Color.Black.copy(alpha = BagColors.vignette * 0.8f)),
            center = Offset(size.width / 2, size.height * 0.4f),
            radius = m * 0.85f,
        ),
        size = size,
    )
}

private fun DrawScope.drawBoard(g: BoardGeo) {
    // Light and dark points on a jittered grid, seeded so the pattern is stable.
    val rnd = Random(23)
    val step = 3f // ~3px row spacing
    val light = ArrayList<Offset>()
    val dark = ArrayList<Offset>()
    var y = 0f
    while (y < size.height) {
        // Each row starts at a random offset in [0, 3) px so columns do not line up.
        var x = rnd.nextFloat() * step
        while (x < size.width) {
            // nextInt(9) yields 0 to 8; about 2 in 9 positions get a dot and the rest stay empty.
            when (rnd.nextInt(9)) { // 1 in 9 light, 1 in 9 dark
                0 -> light.add(Offset(x, y))
                1 -> dark.add(Offset(x, y))
            }
            // Gaps between dots fall in [3, 6) px.
            x += step + rnd.nextFloat() * step // jitter
        }
        y += step
    }
    val a = if (BagColors.dark) 1f else 0.6f // softer in a light theme
    drawPoints(light, PointMode.Points, Color.White.copy(alpha = 0.022f * a), strokeWidth = 1.2f)
    drawPoints(dark, PointMode.Points, Color.Black.copy(alpha = 0.06f * a), strokeWidth = 1.2f)
}

private class BoardGeo(size: Size) {
    /**
     * The larger ratio scales a 100x200 design space to cover the whole size, overflowing one
     * axis. For 1080x1920, s = 10.8, ox = 0 and oy = -120, centring the 2160 px height.
     */
    val s = maxOf(size.width / 100f, size.height / 200f)
    val ox = (size.width - 100 * s) / 2f
    val oy = (size.height - 200 * s) / 2f

    fun map(p: Offset) = Offset(ox + p.x * s, oy + p.y * s)

    /**
     * Declared after s, ox and oy because property initializers run in order; placed above them,
     * map would see zero values.
     */
    val routes = SplashSpec.routes.map { route -> route.map { map(it) } }
}
