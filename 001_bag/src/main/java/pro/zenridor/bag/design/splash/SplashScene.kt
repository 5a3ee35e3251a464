package pro.zenridor.bag.design.splash

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableDoubleStateOf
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

// The animation runs on a simulated clock that advances at SPEED × real time;
// all timings below are in simulated seconds.

private const val SPEED = 1.4

private fun clamp(x: Double) = min(max(x, 0.0), 1.0)
private fun easeInOut(x: Double) = if (x < 0.5) 4 * x * x * x else 1 - (-2 * x + 2).pow(3) / 2
private fun easeOut(x: Double) = 1 - (1 - x).pow(3)
// Damped spring: 1 − e^(−7x)·cos(11x).
private fun spring(x: Double) = if (x <= 0) 0.0 else 1 - exp(-7 * x) * cos(11 * x)

// Rises from 0 over 0.4, overshoots to about 1.12, then settles at 1.
private fun wallRise(x: Double): Double {
    if (x <= 0) return 0.0
    val k = min(x / 0.4, 1.0)
    val p = k - 1
    // With p = k − 1, the value is 1 − 2.9 + 1.9 = 0 at k = 0 and 1 at k = 1; at k = 0.7 (p =
    // −0.3) it is 1 − 0.078 + 0.171 ≈ 1.09.
    return 1 + 2.9 * p * p * p + 1.9 * p * p
}

/**
 * Cuts [route] where it first enters [r]: the entering segment is shortened
 * to end on the rectangle's edge and the rest of the route is dropped.
 */
internal fun toEdge(route: List<Offset>, r: Rect): List<Offset> {
    // route must not be empty; route[0] is kept even if it already lies inside r.
    val out = mutableListOf(route[0])
    for (i in 1 until route.size) {
        val a = route[i - 1]
        val b = route[i]
        if (!r.contains(b)) {
            out.add(b)
            continue
        }
        // t is the fraction along a→b where the segment meets the rectangle's edge; it stays 1
        // (ending at b) if no edge crossing lands in 0..1.
        var t = 1f
        if (b.x != a.x) {
            for (x in listOf(r.left, r.right)) {
                val k = (x - a.x) / (b.x - a.x)
                val y = a.y + (b.y - a.y) * k
                // Only crossings whose other coordinate lies on the edge itself count; the
                // smallest k is the first edge hit.
                if (k in 0f..1f && y in r.top..r.bottom) t = min(t, k)
            }
        }
        if (b.y != a.y) {
            for (y in listOf(r.top, r.bottom)) {
                val k = (y - a.y) / (b.y - a.y)
                val x = a.x + (b.x - a.x) * k
                if (k in 0f..1f && x in r.left..r.right) t = min(t, k)
            }
        }
        out.add(Offset(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t))
        // Everything after the first point inside r is dropped.
        break
    }
    return out
}

/**
 * Distance from p to the nearest point of r, 0 when p is inside; each axis contributes only the
 * amount p lies outside that side.
 */
private fun distance(p: Offset, r: Rect): Float =
    hypot(max(max(r.left - p.x, 0f), p.x - r.right), max(max(r.top - p.y, 0f), p.y - r.bottom))

/**
 * Plays the splash animation: calls [onReveal] once the mark is revealed,
 * waits up to 3 s (polled every frame) for [ready], calls [onWarmed], plays
 * the exit and calls [onDone].
 *
 * [lite] shows a static logo that fades out instead.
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
    if (lite) {
        LiteSplash(logo, onReveal, ready, onDone)
        return
    }
    val time = remember { mutableDoubleStateOf(0.0) }
    LaunchedEffect(Unit) {
        var last = withFrameNanos { it }

        // Waits until n consecutive frames each land within 25 ms of the previous one, or at most
        // 3 s.
        suspend fun awaitSmooth(n: Int) {
            var smooth = 0
            val giveUp = last + 3_000_000_000L
            while (smooth < n && last < giveUp) withFrameNanos { now ->
                smooth = if (now - last < 25_000_000L) smooth + 1 else 0
                last = now
            }
        }

        // Advances simulated time by at most 1/30 s of real time per frame, up to end.
        suspend fun runTo(end: Double) {
            while (time.doubleValue < end) withFrameNanos { now ->
                time.doubleValue = min(end, time.doubleValue + SPEED * min((now - last) / 1e9, 1.0 / 30.0))
                last = now
            }
        }

        awaitSmooth(3)
        // 1.68 is where the exit in SplashScene begins, so the scene holds its fully revealed
        // state while ready is polled.
        runTo(1.68)
        onReveal()
        awaitSmooth(4)
        // The 3 s limit is measured from the last smooth frame, not from the start of the
        // composition.
        val spinUntil = last + 3_000_000_000L
        // ready is polled once per frame.
        while (!ready() && last < spinUntil) last = withFrameNanos { it }
        onWarmed()
        // Resets last to the current frame, so the time spent waiting on ready is not counted as
        // one huge step when runTo resumes.
        last = withFrameNanos { it }
        runTo(2.0)
        onDone()
    }
    SplashScene(time, logo)
}

@Composable
private fun LiteSplash(logo: Painter, onReveal: () -> Unit, ready: () -> Boolean, onDone: () -> Unit) {
    val fade = remember { Animatable(1f) }
    LaunchedEffect(Unit) {
        withFrameNanos {} // wait one frame before revealing
        onReveal()
        var last = withFrameNanos { it }
        val until = last + 3_000_000_000L
        while (!ready() && last < until) last = withFrameNanos { it }
        fade.animateTo(0f, tween(220))
        onDone()
    }
    Box(
        Modifier.fillMaxSize()
            .graphicsLayer { alpha = fade.value }
            .drawBehind { drawRect(SplashSpec.bgEdge) },
        contentAlignment = Alignment.Center,
    ) {
        // Static mark: a wide wordmark 132 dp across, otherwise a rounded 88 dp icon.
        val r = if (logo.intrinsicSize.height > 0) logo.intrinsicSize.width / logo.intrinsicSize.height else 1f
        if (r > 1.3f) {
            Image(logo, contentDescription = null, modifier = Modifier.size(132.dp, (132 / r).dp))
        } else {
            Image(logo, contentDescription = null, modifier = Modifier.size(88.dp).clip(RoundedCornerShape(20.dp)))
        }
    }
}

/**
 * The whole scene: the animated field behind, the centered mark on top.
 *
 * The background and each wall are painted once into cached bitmaps; every
 * frame [drawFrame] blits them and draws the animated parts live. At the end
 * the scene scales up slightly and fades out.
 */
@Composable
fun SplashScene(time: State<Double>, logo: Painter) {
    val scene = Modifier.fillMaxSize()
        .graphicsLayer { // exit 1.68–2.0: fade out with an 8 % scale-up
            // k runs 0→1 over 1.68–2.0, so at 2.0 the scene is fully transparent and scaled to
            // 1.08.
            val k = easeInOut(clamp((time.value - 1.68) / (2.0 - 1.68))).toFloat()
            scaleX = 1f + 0.08f * k
            scaleY = scaleX
            alpha = 1f - k
        }
    BoxWithConstraints(scene) {
        Spacer(
            Modifier.fillMaxSize().drawWithCache {
                val g = Geo(size)
                val bg = picture(size) { drawBackground(g) }
                // Each wall is drawn shifted by its own top-left, so it lands at the bitmap's
                // origin.
                val walls = g.walls.map { r -> picture(r.size) { translate(-r.left, -r.top) { drawWallTop(r, g.s) } } }
                onDrawBehind { drawFrame(g, time.value, bg, walls) }
            },
        )

        // One unit of s covers 1/100 of the width or 1/200 of the height, whichever is larger, so
        // the mark grows with the screen on the bigger axis.
        val s = max(maxWidth.value / 100f, maxHeight.value / 200f)
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.Center) {
                Spacer(
                    Modifier.size((44 * s).dp)
                        .graphicsLayer {
                            val t = time.value
                            alpha = (clamp((t - 0.76) / 0.3) * (1 - 0.5 * clamp((t - 1.3) / 0.5))).toFloat()
                        }
                        .drawBehind { drawCircle(Brush.radialGradient(listOf(SplashSpec.line.copy(alpha = 0.55f), Color.Transparent))) },
                )
                // The mark scales with s: a wide wordmark keeps its aspect
                // ratio, a square icon gets rounded corners.
                val r = if (logo.intrinsicSize.height > 0) logo.intrinsicSize.width / logo.intrinsicSize.height else 1f
                val wide = r > 1.3f
                val w = if (wide) (34 * s).dp else (22 * s).dp
                val h = if (wide) (34 * s / r).dp else (22 * s).dp
                Box(
                    Modifier.size(w, h)
                        .graphicsLayer {
                            val t = time.value
                            // Scale starts at 0.4 and springs toward 1; the 0.001 floor keeps the
                            // layer scale above zero.
                            val k = max(0.001, 0.4 + 0.6 * spring(t - 0.76)).toFloat()
                            scaleX = k
                            scaleY = k
                            // The mark becomes fully opaque 0.1 after 0.76.
                            alpha = clamp((t - 0.76) / 0.1).toFloat()
                            if (!wide) {
                                shape = RoundedCornerShape((5 * s).dp)
                                clip = true
                            }
                        },
                ) { Image(logo, contentDescription = null, modifier = Modifier.fillMaxSize()) }
            }
        }
    }
}

// Renders block once into an offscreen bitmap of the given size.
fun CacheDrawScope.picture(size: Size, block: DrawScope.() -> Unit): ImageBitmap {
    // A bitmap needs at least 1×1 pixels, so zero-sized areas are bumped up to 1.
    val img = ImageBitmap(size.width.toInt().coerceAtLeast(1), size.height.toInt().coerceAtLeast(1))
    CanvasDrawScope().draw(this, layoutDirection, Canvas(img), size, block)
    return img
}

private fun DrawScope.drawBackground(g: Geo) {
    // flat edge colour, a radial glow around the centre, then a faint grid
    drawRect(SplashSpec.bgEdge)
    drawRect(Brush.radialGradient(listOf(SplashSpec.bgCenter.copy(alpha = 0.85f), SplashSpec.bgEdge), g.center, radius = max(size.width, size.height) * 0.55f))
    val step = 10 * g.s
    // Starting at ox modulo the step lines the grid up with the scene's origin, not the screen's
    // edge.
    var x = g.ox % step
    while (x < size.width) { drawLine(SplashSpec.line.copy(alpha = 0.04f), Offset(x, 0f), Offset(x, size.height), 0.5f); x += step }
    var y = g.oy % step
    while (y < size.height) { drawLine(SplashSpec.line.copy(alpha = 0.04f), Offset(0f, y), Offset(size.width, y), 0.5f); y += step }
}

// The static portion of a wall: vertical fill (wallTop→wallFill) with its brick
// mortar lines, and the top highlight. Painted once per wall into a bitmap.
private fun DrawScope.drawWallTop(r: Rect, s: Float) {
    val corner = CornerRadius(1.2f * s)
    drawRoundRect(Brush.verticalGradient(listOf(SplashSpec.wallTop, SplashSpec.wallFill), r.top, r.bottom), r.topLeft, r.size, corner)

    val clip = Path().apply { addRoundRect(RoundRect(r, corner)) }
    clipPath(clip) {
        val mortar = SplashSpec.line.copy(alpha = 0.09f)
        val seam = 2.6f * s
        val course = 5.2f * s
        var y = r.bottom - seam
        while (y > r.top) { drawLine(mortar, Offset(r.left, y), Offset(r.right, y), 0.3f * s); y -= seam }
        y = r.bottom; var k = 0
        // Vertical joints are drawn one course past the top and cut at r.top, so the top row is
        // not left short.
        while (y > r.top - seam) {
            // Odd rows are offset by half a brick to stagger the joints.
            var px = r.left + if (k % 2 == 0) 0f else course / 2
            while (px < r.right) { drawLine(mortar, Offset(px, y), Offset(px, max(r.top, y - seam)), 0.3f * s); px += course }
            y -= seam; k++
        }
    }

    // top highlight
    drawLine(Color.White.copy(alpha = 0.14f), Offset(r.left + 1.2f * s, r.top + 0.6f), Offset(r.right - 1.2f * s, r.top + 0.6f), 1f)
}

private fun DrawScope.drawFrame(g: Geo, t: Double, bg: ImageBitmap, walls: List<ImageBitmap>) {
    // background 0…0.15
    val bgIn = clamp(t / 0.15).toFloat(); if (bgIn < 1f) drawRect(SplashSpec.bgEdge)
    drawImage(bg, alpha = bgIn)

    // glow: fades in from 0.76 over 0.4, fades out 1.3 → 1.9
    val glow = (clamp((t - 0.76) / 0.4) * (1 - clamp((t - 1.3) / 0.6))).toFloat()
    if (glow > 0) {
        val gc = g.center
        drawRect(Brush.radialGradient(listOf(SplashSpec.bgCenter.copy(alpha = 0.5f * glow), Color.Transparent), gc, radius = max(size.width, size.height) * 0.65f))
    }

    // walls rise one after another, shift apart from 0.71, sink from 1.2
    val sink = easeInOut(clamp((t - 1.2) / 0.45)).toFloat()
    for (i in g.walls.indices) {
        val rise = wallRise(t - 0.03 * i)
        // Walls that have not started rising are skipped, so nothing is drawn at zero height.
        if (rise <= 0.001) continue
        val r = g.walls[i]
        val frac = min(rise, 1.0).toFloat()
        val h = (r.bottom - r.top) * min(rise, 1.08).toFloat() // overshoot capped at 1.08
        // Parting starts 0.05 before 0.76 and eases over 0.35; parting[i] sets each wall's
        // direction and amount.
        val parting = SplashSpec.parting[i].toFloat() * 7f * g.s * easeOut(clamp((t - 0.76 + 0.05) / 0.35)).toFloat()
        val brick = Rect(r.left + parting, r.bottom - h, r.right + parting, r.bottom)
        val ground = 1.3f * g.s * frac * (1 - 0.7f * sink)
        val alpha = frac * (1 - 0.35f * sink)

        // how close a moving trail head is to this wall
        var edge = 0f
        for (k in SplashSpec.trails.indices) {
            val c = clamp((t - SplashSpec.delays[k]) / 0.8)
            // Only trails that are still moving affect the edge highlight; finished or unstarted
            // ones are ignored.
            if (c <= 0 || c >= 1) continue
            val head = point(SplashSpec.trails[k], g.unitLengths[k].toFloat() * easeInOut(c).toFloat())
            // edge is 1 when a trail head touches the wall and drops to 0 at 6 units away.
            edge = max(edge, 1f - clamp(distance(head, SplashSpec.walls[i]) / 6.0).toFloat())
        }

        // cast shadow
        val corner = CornerRadius(1.2f * g.s)
        drawRoundRect(Color.Black.copy(alpha = 0.35f * alpha), brick.topLeft + Offset(0.5f * g.s, ground + 0.9f * g.s), brick.size, corner)

        if (ground > 0.5f) {
            // side face
            drawRoundRect(Brush.verticalGradient(listOf(SplashSpec.wallSide, Color.Black), brick.bottom, brick.bottom + ground), brick.topLeft + Offset(0f, ground), brick.size, corner, alpha = alpha)
        }

        // prebuilt wall bitmap, stretched to the current height
        withTransform({ translate(brick.left, brick.top); scale(1f, h / (r.bottom - r.top), Offset.Zero) }) {
            drawImage(walls[i], alpha = alpha)
        }

        if (edge > 0) drawRoundRect(SplashSpec.line.copy(alpha = 0.14f * edge * alpha), brick.topLeft, brick.size, corner, style = Stroke(3.2f * g.s))
        drawRoundRect(SplashSpec.line.copy(alpha = ((0.26f + 0.45f * glow + 0.5f * edge) * alpha).coerceAtMost(1f)), brick.topLeft, brick.size, corner, style = Stroke(1f))
        val d = distance(g.unitCenter, SplashSpec.walls[i])
        // The sheen starts later on walls farther from the centre, by 0.012 per unit of distance.
        val flash = clamp((t - 0.76 - 0.012 * d) / 0.5).toFloat()
        if (flash > 0 && flash < 1) {
            val band = 7f * g.s
            val fx = brick.left - band + (brick.width + 2 * band) * easeInOut(flash.toDouble()).toFloat()
            drawRoundRect(Brush.horizontalGradient(listOf(Color.Transparent, Color.White.copy(alpha = 0.13f * alpha), Color.Transparent), fx - band, fx + band), brick.topLeft, brick.size, corner)
        }
    }

    // trails in two waves; the second wave starts 0.26 s (plus a small stagger) later
    for (wave in 0..1) g.routes.forEachIndexed { i, pts ->
        val delay = SplashSpec.delays[i] + if (wave == 0) 0.0 else 0.26 + 0.04 * (i % 3)
        val prog = clamp((t - delay) / 0.8)
        // Each route has two cached paths, one per wave, at index wave × routes.size + i.
        if (prog > 0) trail(pts, g.lengths[i].toFloat(), prog, g.s, wave == 0, g.segPaths[wave * g.routes.size + i], g.fullPaths[wave * g.routes.size + i])
    }

    // expanding ring around the centre
    val ring = clamp((t - 0.76) / 0.6)
    if (ring > 0 && ring < 1) drawCircle(SplashSpec.line.copy(alpha = (0.55 * (1 - ring)).toFloat()), radius = (12 + 60 * easeOut(ring)).toFloat() * g.s, center = g.center, style = Stroke(2f))
}

private fun DrawScope.trail(pts: List<Offset>, total: Float, p: Double, s: Float, primary: Boolean, segPath: Path, fullPath: Path) {
    val headAt = total * easeInOut(p).toFloat()
    val tail = 40f * s * if (primary) 1f else 0.6f
    // absorb 0.9…1.0: the trail shrinks and fades at its end
    val absorb = clamp((p - 0.9) / 0.1).toFloat()
    // The tail shrinks to zero length as absorb goes from 0 to 1.
    val tailAt = max(0f, headAt - tail * (1 - absorb))
    val seg = sub(pts, tailAt, headAt, segPath)
    // Only the first wave leaves a faint line along the whole distance it has covered.
    if (primary) drawPath(sub(pts, 0f, headAt, fullPath), SplashSpec.line.copy(alpha = 0.22f), style = Stroke(1.2f))
    val a = (if (primary) 1f else 0.7f) * (1 - absorb)
    drawPath(seg, SplashSpec.line.copy(alpha = 0.10f * a), style = Stroke(3.4f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
    drawPath(seg, SplashSpec.line.copy(alpha = 0.22f * a), style = Stroke(2f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
    drawPath(seg, SplashSpec.line.copy(alpha = 0.6f * a), style = Stroke(1f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
    drawPath(seg, Brush.linearGradient(listOf(SplashSpec.line.copy(alpha = 0f), SplashSpec.head.copy(alpha = 1 - absorb)), point(pts, tailAt), point(pts, headAt)), style = Stroke(0.5f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))

    // No head dot is drawn once the trail reaches its end.
    if (p < 1) {
        val head = point(pts, headAt)
        drawCircle(Brush.radialGradient(listOf(SplashSpec.line.copy(alpha = a), Color.Transparent), head, radius = 2.6f * s), radius = 2.6f * s, center = head)
        drawCircle(Color.White.copy(alpha = 1 - absorb), 0.8f * s, head)
    }
}

// Total length of the polyline.
fun length(p: List<Offset>): Float =
    p.zipWithNext().sumOf { (a, b) -> hypot(b.x - a.x, b.y - a.y).toDouble() }.toFloat()

// Point at distance d along the polyline; the last point if d is past its end.
fun point(p: List<Offset>, d: Float): Offset {
    var left = d
    for (i in 0 until p.size - 1) {
        val a = p[i]
        val b = p[i + 1]
        val l = hypot(b.x - a.x, b.y - a.y)
        if (left <= l) {
            // A zero-length segment returns its start point instead of dividing by zero.
            val k = if (l == 0f) 0f else left / l
            return Offset(a.x + (b.x - a.x) * k, a.y + (b.y - a.y) * k)
        }
        left -= l
    }
    return p.last()
}

// Fills path with the part of the polyline between distances from and to.
fun sub(p: List<Offset>, from: Float, to: Float, path: Path = Path()): Path {
    path.reset()
    // An empty or reversed range gives an empty path.
    if (to <= from) return path
    val start = point(p, from)
    path.moveTo(start.x, start.y)
    var acc = 0f
    for (i in 0 until p.size - 1) {
        val a = p[i]
        val b = p[i + 1]
        val l = hypot(b.x - a.x, b.y - a.y)
        if (acc + l > from && acc < to) {
            // Segments wholly inside the range add their end point; the segment holding to ends at
            // the interpolated point.
            val e = if (acc + l <= to) b else point(p, to)
            path.lineTo(e.x, e.y)
        }
        acc += l
        // Stops once to is passed so later segments are skipped.
        if (acc >= to) break
    }
    return path
}
