/*
 * Draws an animated splash overlay whose visuals are all functions of one scene clock, counted in
 * seconds. SplashOverlay advances that clock in a LaunchedEffect. It holds at 0 until frames run
 * smoothly, calls onReveal at EXIT_AT, waits up to 3 s for ready, then plays the exit to DURATION
 * and calls onDone. SplashScene reads the clock only inside graphicsLayer and draw lambdas, so
 * each tick redraws without recomposing. Geo maps a 100 × 200 spec space onto the screen.
 * drawWithCache bakes the background and wall tops into bitmaps once per size, and drawFrame
 * layers walls, trails and rings over them every frame. LiteSplash replaces all of this with a
 * static logo that fades out.
 */
package pro.zenridor.bag.design.splash

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Scene seconds per real second: runTo adds SPEED × frame delta, so the clock runs 40% faster than
 * wall time.
 */
private const val SPEED = 1.4

/**
 * Turns a raw progress such as (t - start) / span into the 0..1 range the easing functions expect.
 */
private fun clamp(x: Double): Double = min(max(x, 0.0), 1.0)

/**
 * Cubic ease-in-out for x in 0..1: x = 0.25 gives 0.0625, 0.5 gives 0.5 and 0.75 gives 0.9375.
 */
private fun easeInOut(x: Double): Double =
    if (x < 0.5) 4 * x * x * x else 1 - (-2 * x + 2).pow(3.0) / 2

/**
 * Cubic ease-out: x = 0.5 already gives 0.875.
 */
private fun easeOut(x: Double): Double = 1 - (1 - x).pow(3.0)

/**
 * Damped oscillation that starts at 0 and settles at 1 with overshoot: x = 0.2 gives 1 + e^-1.4 ×
 * 0.589 ≈ 1.145, so the logo scale 0.4 + 0.6 × spring briefly passes 1.
 */
private fun spring(x: Double): Double =
    if (x <= 0.0) 0.0 else 1 - exp(-7 * x) * cos(11 * x)

/**
 * Height curve for a wall: 0 at x = 0, peaking near 1.12 around x ≈ 0.22, and exactly 1 from x =
 * 0.4 on (k runs from -1 up to 0).
 */
private fun wallRise(x: Double): Double {
    if (x <= 0.0) return 0.0
    val k = min(x / 0.4, 1.0) - 1
    return 1.0 + 2.9 * k * k * k + 1.9 * k * k
}

// Truncates the route at the border of r, at the first segment that ends inside it.
internal fun toEdge(route: List<Offset>, r: Rect): List<Offset> {
    // The first point is kept unconditionally, so the route must not be empty.
    val out = mutableListOf(route[0])
    for (i in 1 until route.size) {
        val a = route[i - 1]; val b = route[i]
        // Points outside r are kept whole; only the first point inside r ends the route.
        if (!r.contains(b)) { out.add(b); continue }
        // t is the fraction along a→b; it stays 1 (point b itself) when no border crossing is
        // found. The loops keep the smallest valid crossing, which is the first border hit.
        // Example: a = (0,5), b = (10,5), r spanning x 4..8: the crossings are at k = 0.4 and 0.8,
        // so the cut point is (4,5).
        var t = 1f
        if (b.x != a.x)
            for (x in listOf(r.left, r.right)) {
                val k = (x - a.x) / (b.x - a.x)
                val y = a.y + (b.y - a.y) * k
                if (k in 0f..1f && y in r.top..r.bottom) t = minOf(t, k)
            }
        if (b.y != a.y)
            for (y in listOf(r.top, r.bottom)) {
                val k = (y - a.y) / (b.y - a.y)
                val x = a.x + (b.x - a.x) * k
                if (k in 0f..1f && x in r.left..r.right) t = minOf(t, k)
            }
        out.add(Offset(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t))
        // Everything after the cut point is dropped.
        break
    }
    return out
}

/**
 * Euclidean gap between p and the rectangle, 0 when p is inside. Example: p = (12,3) and r = 0..10
 * × 0..10 give 2.
 */
private fun distance(p: Offset, r: Rect): Float {
    val horizontal = max(max(r.left - p.x, 0f), p.x - r.right)
    val vertical = max(max(r.top - p.y, 0f), p.y - r.bottom)
    return hypot(horizontal, vertical)
}

/**
 * Entry point: lite mode delegates wholly to LiteSplash, and onWarmed is only called on the full
 * path.
 */
@Composable
fun SplashOverlay(
    logo: Painter,
    onReveal: () -> Unit,
    onWarmed: () -> Unit = {},
    ready: () -> Boolean = { true },
    lite: Boolean = false,
    onDone: () -> Unit,
) {
    if (lite) { LiteSplash(logo, onReveal, ready, onDone); return }

    // Scene clock in seconds, shared with SplashScene, which reads it during layer and draw
    // phases.
    val time = remember { mutableDoubleStateOf(0.0) }
    LaunchedEffect(Unit) {
        // last holds the timestamp of the latest frame and is updated by both local functions, so
        // every phase measures deltas from the frame before it.
        var last = withFrameNanos { it }

        // Waits until n frames in a row arrive less than 25 ms apart, or at most 3 s.
        suspend fun awaitSmooth(n: Int) {
            var smooth = 0
            // The 3 s cap counts from the frame current on entry, not from the first frame of the
            // wait.
            val giveUp = last + 3_000_000_000L
            while (smooth < n && last < giveUp)
                withFrameNanos { now ->
                    smooth = if (now - last < 25_000_000L) smooth + 1 else 0
                    last = now
                }
        }

        // Advances the scene clock at SPEED, at most 1/30 s per frame, until it reaches end.
        suspend fun runTo(end: Double) {
            while (time.doubleValue < end)
                withFrameNanos { now ->
                    time.doubleValue = min(end, time.doubleValue + SPEED * min((now - last) / 1e9, 1.0 / 30))
                    last = now
                }
        }

        // Until this returns the clock stays at 0, where drawFrame shows only the plain bgEdge
        // fill.
        awaitSmooth(3)
        runTo(SplashSpec.EXIT_AT)
        onReveal()
        // After onReveal the frames must settle again, then ready() is polled once per frame for
        // at most 3 s.
        awaitSmooth(4)
        val waitUntil = last + 3_000_000_000L
        while (!ready() && last < waitUntil) withFrameNanos { last = it }
        // onWarmed fires whether ready() became true or the wait timed out.
        onWarmed()
        // Stamps a fresh frame after onWarmed, so the first exit step does not include the time
        // spent in that callback.
        withFrameNanos { last = it }
        runTo(SplashSpec.DURATION)
        onDone()
    }
    SplashScene(time, logo)
}

/**
 * Reduced splash with no scene clock: it reveals after one frame, waits up to 3 s for ready, fades
 * out in 220 ms and then calls onDone.
 */
@Composable
private fun LiteSplash(
    logo: Painter,
    onReveal: () -> Unit,
    ready: () -> Boolean,
    onDone: () -> Unit,
) {
    val fade = remember { Animatable(1f) }
    LaunchedEffect(Unit) {
        // Suspends for one frame, so onReveal runs only after the overlay has been drawn once.
        withFrameNanos { }
        onReveal()
        var last = withFrameNanos { it }
        val waitUntil = last + 3_000_000_000L
        while (!ready() && last < waitUntil) withFrameNanos { last = it }
        fade.animateTo(0f, tween(220))
        onDone()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = fade.value }
            .drawBehind { drawRect(SplashSpec.bgEdge) },
        contentAlignment = Alignment.Center,
    ) {
        // A zero intrinsic height is treated as square. Example: a 300 × 100 logo has aspect 3, so
        // it is shown 132 dp wide and 44 dp tall; logos up to 1.3:1 get an 88 dp rounded square
        // instead.
        val aspect = logo.intrinsicSize.let { if (it.height > 0f) it.width / it.height else 1f }
        if (aspect > 1.3f) {
            Image(logo, null, modifier = Modifier.size(132.dp, (132f / aspect).dp))
        } else {
            Image(logo, null, modifier = Modifier
                .size(88.dp).clip(RoundedCornerShape(20.dp)))
        }
    }
}

/**
 * Composes the animated background canvas and the centred logo; all motion comes from reading time
 * inside graphicsLayer and draw blocks.
 */
@Composable
fun SplashScene(time: State<Double>, logo: Painter) {
    BoxWithConstraints(Modifier
        .fillMaxSize()
        .graphicsLayer {
            // Exit progress e is 0 before EXIT_AT and 1 at DURATION, and it scales and fades the
            // whole scene including the logo. Halfway through, e = 0.5 gives scale 1.04 and alpha
            // 0.5.
            val e = easeInOut(clamp((time.value - SplashSpec.EXIT_AT) / (SplashSpec.DURATION - SplashSpec.EXIT_AT))).toFloat()
            scaleX = 1f + 0.08f * e; scaleY = scaleX; alpha = 1f - e
        }
    ) {
        Spacer(Modifier
            .fillMaxSize()
            .drawWithCache {
                // This cache block reads no state, so Geo and the bitmaps are rebuilt only when
                // the size changes.
                val g = Geo(size)
                val bg = picture(size) { drawBackground(g) }
                // Each wall top is baked into its own bitmap. Translating by -left, -top puts the
                // wall's screen-space rect at the bitmap origin, and finally restores the
                // transform even if drawing throws.
                val walls = g.walls.map { f -> picture(f.size) {
                    drawContext.transform.translate(-f.left, -f.top)
                    try { drawWallTop(f, g.s) } finally { drawContext.transform.translate(f.left, f.top) }
                } }
                // Reading time.value here ties each clock tick to a redraw only.
                onDrawBehind { drawFrame(g, time.value, bg, walls) }
            })
        // Same cover scale as Geo.s, but in dp per spec unit instead of pixels. A 400 × 800 dp
        // screen gives s = 4, so the glow is 176 dp.
        val s = max(maxWidth.value / 100f, maxHeight.value / 200f)
        Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.Center) {
                Spacer(Modifier
                    .size((44 * s).dp)
                    .graphicsLayer {
                        val t = time.value
                        // The glow fades in over 0.3 s from LOGO_AT, then dims to half between t =
                        // 1.3 and 1.8. At t = 1.55 its alpha is 1 × (1 - 0.25) = 0.75.
                        alpha = (clamp((t - SplashSpec.LOGO_AT) / 0.3) * (1 - 0.5 * clamp((t - 1.3) / 0.5))).toFloat()
                    }
                    .drawBehind {
                        drawCircle(
                            Brush.radialGradient(
                                listOf(SplashSpec.line.copy(alpha = 0.55f), Color.Transparent)),
                        )
                    })
                val intrinsic = logo.intrinsicSize
                val aspect = if (intrinsic.height > 0f) intrinsic.width / intrinsic.height else 1f
                // Wide logos (over 1.3:1) are 34 units wide with height from the aspect, for
                // example 136 × 68 dp at s = 4 and aspect 2. Others are a 22-unit square with
                // rounded corners.
                val mark = aspect > 1.3f
                val wDp = if (mark) (34 * s).dp else (22 * s).dp
                val hDp = if (mark) (34 * s / aspect).dp else (22 * s).dp
                Box(Modifier
                    .size(wDp, hDp)
                    .graphicsLayer {
                        val t = time.value
                        // Before LOGO_AT spring returns 0, so the logo waits at scale 0.4 with
                        // alpha 0. The floor of 0.001 keeps the layer scale above zero.
                        val k = max(0.001, 0.4 + 0.6 * spring(t - SplashSpec.LOGO_AT)).toFloat()
                        scaleX = k; scaleY = k
                        alpha = clamp((t - SplashSpec.LOGO_AT) / 0.1).toFloat()
                        if (!mark) { shape = RoundedCornerShape((5 * s).dp); clip = true }
                    },
                    contentAlignment = Alignment.TopStart,
                ) { Image(logo, null, Modifier.fillMaxSize()) }
            }
        }
    }
}

fun CacheDrawScope.picture(
    size: Size,
    block: DrawScope.() -> Unit,
): ImageBitmap {
    // The bitmap size is truncated to whole pixels and is at least 1 × 1, so 100.7 becomes 100 and
    // a zero-sized area still gets a bitmap. The CacheDrawScope supplies density for drawing into
    // it.
    val img = ImageBitmap(size.width.toInt().coerceAtLeast(1), size.height.toInt().coerceAtLeast(1))
    CanvasDrawScope().draw(this, layoutDirection, Canvas(img), size, block)
    return img
}

private fun DrawScope.drawBackground(g: Geo) {
        drawRect(SplashSpec.bgEdge)
        drawRect(Brush.radialGradient(
            listOf(SplashSpec.bgCenter.copy(alpha = 0.85f), SplashSpec.bgEdge),
            center = g.center, radius = max(size.width, size.height) * 0.55f))
        // Grid lines fall every 10 spec units. Starting at ox % cell keeps them aligned to the
        // spec origin even when that origin is off screen: ox = -30 and cell = 40 start at -30, so
        // the first visible line is at 10.
        val cell = 10 * g.s
        var x = g.ox % cell
        while (x < size.width) {
            drawLine(SplashSpec.line.copy(alpha = 0.04f), Offset(x, 0f), Offset(x, size.height), 0.5f)
            x += cell
        }
        var y = g.oy % cell
        while (y < size.height) {
            drawLine(SplashSpec.line.copy(alpha = 0.04f), Offset(0f, y), Offset(size.width, y), 0.5f)
            y += cell
        }
}

private fun DrawScope.drawWallTop(f: Rect, s: Float) {
    // The fill gradient uses the wall's absolute top and bottom; picture's translation moves it
    // into the bitmap.
    val corner = CornerRadius(1.2f * s)
    drawRoundRect(
        brush = Brush.verticalGradient(
            listOf(SplashSpec.wallTop, SplashSpec.wallFill),
            startY = f.top, endY = f.bottom),
        topLeft = f.topLeft, size = f.size, cornerRadius = corner,
    )
    val wallClip = Path().apply { addRoundRect(RoundRect(f, corner)) }
    val course = 2.6f * s
    val block = 5.2f * s
    // The brick pattern is clipped to the rounded wall shape, so joint lines that overrun the rect
    // are not visible.
    withTransform({ clipPath(wallClip, clipOp = ClipOp.Intersect) }) {
        val mortar = SplashSpec.line.copy(alpha = 0.09f)
        // Horizontal mortar lines are placed every 2.6 units, working up from the bottom.
        var y = f.bottom - course
        while (y > f.top) {
            drawLine(mortar, Offset(f.left, y), Offset(f.right, y), 0.3f * s)
            y -= course
        }
        var yy = f.bottom
        var row = 0
        while (yy > f.top - course) {
            // Vertical joints repeat every 5.2 units. Odd rows are shifted half a block to give a
            // staggered bond, and rowTop keeps the top row from rising above the wall.
            var x = f.left + if (row % 2 == 0) 0f else block / 2
            val rowTop = max(f.top, yy - course)
            while (x < f.right) { drawLine(mortar, Offset(x, yy), Offset(x, rowTop), 0.3f * s); x += block }
            yy -= course
            row++
        }
    }
    // A faint highlight line sits just under the top edge, inset by the corner radius.
    drawLine(Color.White.copy(alpha = 0.14f),
        Offset(f.left + 1.2f * s, f.top + 0.6f), Offset(f.right - 1.2f * s, f.top + 0.6f), 1f)
}

private fun DrawScope.drawFrame(g: Geo, t: Double, bg: ImageBitmap, walls: List<ImageBitmap>) {
    // The background bitmap fades in over the first 0.15 s over a solid fill. Once alpha reaches 1
    // the fill is skipped.
    val bgAlpha = clamp(t / 0.15).toFloat()
    if (bgAlpha < 1f) drawRect(SplashSpec.bgEdge)
    drawImage(bg, alpha = bgAlpha)

    // The bloom rises over 0.4 s from LOGO_AT and falls over 0.6 s from t = 1.30. It also
    // brightens the wall outlines below.
    val bloomA = (clamp((t - SplashSpec.LOGO_AT) / 0.40) * (1 - clamp((t - 1.30) / 0.60))).toFloat()
    if (bloomA > 0f)
        drawRect(Brush.radialGradient(
            listOf(SplashSpec.bgCenter.copy(alpha = 0.5f * bloomA), Color.Transparent),
            center = g.center, radius = max(size.width, size.height) * 0.65f))

    // From t = 1.20 to 1.65 the cascade flattens the walls, cutting depth to 30% and alpha to 65%.
    val cascade = easeInOut(clamp((t - 1.20) / 0.45)).toFloat()
    val s = g.s
    val cr = CornerRadius(1.2f * s)
    g.walls.forEachIndexed { i, full ->
        val rise = wallRise(t - 0.03 * i)
        if (rise <= 0.001) return@forEachIndexed
        val k = min(rise, 1.0).toFloat()
        val hG = full.height * min(rise, 1.08).toFloat()
        // Walls slide sideways by parting × 7 units, easing in over 0.35 s starting 0.05 s before
        // LOGO_AT. SplashSpec.parting and SplashSpec.walls are indexed like g.walls.
        val dx = SplashSpec.parting[i] * 7f * s * easeOut(clamp((t - SplashSpec.LOGO_AT + 0.05) / 0.35)).toFloat()
        val f = Rect(full.left + dx, full.bottom - hG, full.right + dx, full.bottom)
        val depth = 1.3f * s * k * (1 - 0.7f * cascade)
        val wa = k * (1 - 0.35f * cascade)
        var nearest = 0f
        for (j in SplashSpec.trails.indices) {
            // Only trails in flight count. Proximity is measured in spec units against
            // SplashSpec.walls: a head 3 units from the wall gives 0.5, and 6 or more gives 0.
            val a = clamp((t - SplashSpec.delays[j]) / 0.8)
            if (a > 0.0 && a < 1.0) {
                val head = point(SplashSpec.trails[j], g.unitLengths[j] * easeInOut(a).toFloat())
                nearest = max(nearest, 1f - clamp(distance(head, SplashSpec.walls[i]) / 6.0).toFloat())
            }
        }

        // A drop shadow sits below the wall, offset further as depth grows.
        drawRoundRect(Color.Black.copy(alpha = 0.35f * wa), f.topLeft + Offset(0.5f * s, depth + 0.9f * s),
            f.size, cr)
        // The side face is drawn only when it is deeper than half a pixel.
        if (depth > 0.5f)
            drawRoundRect(
                Brush.verticalGradient(listOf(SplashSpec.wallSide, Color.Black),
                    startY = f.bottom, endY = f.bottom + depth),
                f.topLeft + Offset(0f, depth), f.size,
                cr, alpha = wa)
        // The full-height bitmap is scaled vertically from the rect's top-left by hG / full.height
        // to match the rising height.
        withTransform({ translate(f.left, f.top); scale(1f, hG / full.height, Offset.Zero) }) {
            drawImage(walls[i], alpha = wa)
        }

        if (nearest > 0f) drawRoundRect(SplashSpec.line.copy(alpha = 0.14f * nearest * wa),
            f.topLeft, f.size, cr, style = Stroke(3.2f * s))
        // The outline alpha adds base, bloom and proximity terms, capped at 1.
        drawRoundRect(SplashSpec.line.copy(alpha = ((0.26f + 0.45f * bloomA + 0.5f * nearest) * wa).coerceAtMost(1f)),
            f.topLeft, f.size, cr, style = Stroke(1f))

        // The highlight band starts 0.012 s later per spec unit between the scene centre and the
        // wall, so a wall 50 units away begins 0.6 s after LOGO_AT. The band then travels from one
        // band-width left of the wall to one past its right edge.
        val sweep = clamp((t - SplashSpec.LOGO_AT - 0.012 * distance(g.unitCenter, SplashSpec.walls[i])) / 0.5).toFloat()
        if (sweep > 0f && sweep < 1f) {
            val band = 7f * s
            val bandX = f.left - band + (f.width + 2 * band) * easeInOut(sweep.toDouble()).toFloat()
            drawRoundRect(Brush.horizontalGradient(
                listOf(Color.Transparent, Color.White.copy(alpha = 0.13f * wa), Color.Transparent),
                startX = bandX - band, endX = bandX + band),
                topLeft = f.topLeft, size = f.size, cornerRadius = cr)
        }
    }

    // The second wave repeats each route later by 0.26 + 0.04 × (i % 3) s, so route 4 trails by
    // 0.30 s. Each wave and route pair owns its own reusable Path slots.
    for (wave in 0..1) g.routes.forEachIndexed { i, pts ->
        val begin = SplashSpec.delays[i] + if (wave == 0) 0.0 else 0.26 + 0.04 * (i % 3)
        val prog = clamp((t - begin) / 0.8)
        if (prog > 0.0) trail(pts, g.lengths[i], prog, g.s, wave == 0,
            g.segPaths[wave * g.routes.size + i], g.fullPaths[wave * g.routes.size + i])
    }

    // A ring expands from 12 to 72 units over 0.6 s after LOGO_AT while its alpha falls from 0.55
    // to 0.
    val cp = clamp((t - SplashSpec.LOGO_AT) / 0.60)
    if (cp > 0.0 && cp < 1.0)
        drawCircle(SplashSpec.line.copy(alpha = (0.55 * (1 - cp)).toFloat()),
            (12 + 60 * easeOut(cp)).toFloat() * g.s, g.center, style = Stroke(2f))
}

private fun DrawScope.trail(
    pts: List<Offset>,
    total: Float,
    p: Double,
    s: Float,
    strong: Boolean,
    segPath: Path,
    fullPath: Path,
) {
    // d is the head's distance along the route. The tail is 40 units long, or 24 for the second
    // wave.
    val d = total * easeInOut(p).toFloat()
    val tail = 40f * s * (if (strong) 1f else 0.6f)
    // Over the last 10% of progress, merge stretches the tail back to the route start and fades
    // the head. At p = 0.95 merge is 0.5, so from = d - tail / 2.
    val merge = clamp((p - 0.9) / 0.1).toFloat()

    val from = max(0f, d - tail * (1 - merge))
    val seg = sub(pts, from, d, segPath)

    if (strong) {
        // Only the first wave leaves a faint line along the whole distance travelled so far.
        drawPath(sub(pts, 0f, d, fullPath), SplashSpec.line.copy(alpha = 0.22f),
            style = Stroke(1.2f))
    }

    val a = (if (strong) 1f else 0.7f) * (1f - merge)
    fun round(w: Float) = Stroke(width = w, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // Three stacked strokes, wide and faint to narrow and bright, form the glow. The gradient core
    // then runs from transparent at the tail to the head colour.
    drawPath(seg, SplashSpec.line.copy(alpha = 0.10f * a), style = round(3.4f * s))
    drawPath(seg, SplashSpec.line.copy(alpha = 0.22f * a), style = round(2.0f * s))
    drawPath(seg, SplashSpec.line.copy(alpha = 0.60f * a), style = round(1.0f * s))
    drawPath(seg, Brush.linearGradient(
        listOf(SplashSpec.line.copy(alpha = 0f), SplashSpec.head.copy(alpha = 1f - merge)),
        start = point(pts, from), end = point(pts, d)),
        style = round(0.5f * s))

    // The head dot is drawn only while the trail is still moving.
    if (p < 1.0) {
        val h = point(pts, d)
        drawCircle(Brush.radialGradient(listOf(SplashSpec.line.copy(alpha = a), Color.Transparent),
            center = h, radius = 2.6f * s), 2.6f * s, h)
        drawCircle(Color.White.copy(alpha = 1f - merge), 0.8f * s, h)
    }
}

/**
 * Sum of segment lengths; a list of zero or one points gives 0.
 */
fun length(p: List<Offset>): Float =
    p.zipWithNext().sumOf { (a, b) -> hypot(b.x - a.x, b.y - a.y).toDouble() }.toFloat()

// Point at distance d along the polyline; the last point once d runs past its end.
fun point(p: List<Offset>, d: Float): Offset {
    // Example: the polyline (0,0), (3,4), (3,10) with d = 7 uses 5 of d on the first segment,
    // leaving 2 of 6 on the second, so k = 1/3 and the result is (3,6). A zero-length segment uses
    // k = 0 to avoid dividing by zero.
    var left = d
    for (i in 0 until p.size - 1) {
        val a = p[i]; val b = p[i + 1]
        val l = hypot(b.x - a.x, b.y - a.y)
        if (left <= l) {
            val k = if (l == 0f) 0f else left / l
            return Offset(a.x + (b.x - a.x) * k, a.y + (b.y - a.y) * k)
        }
        left -= l
    }
    return p.last()
}

// Refills path with the part of the polyline between distances from and to.
fun sub(p: List<Offset>, from: Float, to: Float, path: Path = Path()): Path {
    // reset lets callers reuse one Path each frame without appending to the previous contents;
    // when to <= from the path stays empty.
    path.reset()
    if (to <= from) return path
    val start = point(p, from)
    path.moveTo(start.x, start.y)
    var acc = 0f
    for (i in 0 until p.size - 1) {
        val a = p[i]; val b = p[i + 1]
        val l = hypot(b.x - a.x, b.y - a.y)
        // Segments overlapping from..to each add a line to their end point, or to the point at
        // distance to. On the polyline above, from = 2 and to = 7 give (1.2,1.6) → (3,4) → (3,6).
        if (acc + l > from && acc < to) {
            val e = if (acc + l <= to) b else point(p, to)
            path.lineTo(e.x, e.y)
        }
        acc += l
        if (acc >= to) break
    }
    return path
}

private class Geo(size: Size) {
    /**
     * The cover scale makes the 100 × 200 spec space fill the screen and crops the overflow, so ox
     * or oy is negative on the cropped axis. On 1080 × 1920 px, s = 10.8, ox = 0 and oy = -120, so
     * the centre maps to (540, 960).
     */
    val s = maxOf(size.width / 100f, size.height / 200f)
    val ox = (size.width - 100 * s) / 2f
    val oy = (size.height - 200 * s) / 2f
    val center = map(Offset(50f, 100f))
    val routes = SplashSpec.trails.map { t -> t.map { map(it) } }
    val lengths = routes.map { length(it) }
    val walls = emptyList<Rect>()

    // Unscaled geometry in the 100 × 200 spec space.
    val unitLengths = SplashSpec.trails.map { length(it) }
    val unitCenter = Offset(50f, 100f)

    // Reusable paths, two per route.
    val segPaths = List(routes.size * 2) { Path() }
    val fullPaths = List(routes.size * 2) { Path() }

    /**
     * Linear map from spec units to screen pixels.
     */
    fun map(p: Offset) = Offset(ox + p.x * s, oy + p.y * s)
}
