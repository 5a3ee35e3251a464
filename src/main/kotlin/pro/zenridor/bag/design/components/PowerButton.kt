/*
 * Draws a power toggle as three stacked Lottie layers with an icon on a clickable disc, all
 * steered by one timeline value in seconds. Layer compositions load lazily into a shared state
 * map, so the button first renders with null compositions and recomposes as each load finishes.
 * The main PowerButton turns its flags into a mode, and an effect moves the timeline through the
 * waiting-loop, connected and off segments. The painters read that value in their progress
 * lambdas. A second effect handles the connect bounce and haptic, and the overload at the end only
 * renames parameters and forwards them.
 */
package pro.zenridor.bag.design.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.alexzhirkevich.compottie.LottieComposition
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import kotlinx.coroutines.delay
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagMotion
import pro.zenridor.bag.design.LocalLiteGraphics
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.res.Res

/**
 * Timeline points in seconds; layer progress is t / TOTAL, so ON_A at 3.5 maps to about 0.41 and
 * OFF_B to exactly 1.
 */
private const val TOTAL = 8.5f
private const val LOOP_A = 0.3f
private const val LOOP_B = 2.3f
private const val ON_A = 3.5f
private const val ON_B = 7.5f
private const val OFF_B = TOTAL

/**
 * Shared by every PowerButton instance and held as snapshot state, so a finished load recomposes
 * any caller that read a missing entry.
 */
private val powerParts = mutableStateMapOf<String, LottieComposition>()

/**
 * Returns null until the named part is loaded; the first composition that misses starts the load,
 * and a later write for the same name replaces the earlier one.
 */
@Composable
private fun powerPart(name: String): LottieComposition? {
    val c = powerParts[name]
    if (c == null) {
        LaunchedEffect(name) {
            val spec = LottieCompositionSpec.JsonString(
                Res.readBytes("files/power_$name.json").decodeToString(),
            )
            powerParts[name] = spec.load()
        }
    }
    return c
}

/** Доля диска в кадре композиции: бокс = disc / DISC_IN_COMP. */
private const val DISC_IN_COMP = 0.6791667f

/** Длительность сегмента в мс, минимум 1. */
private fun ms(sec: Float) = (sec * 1000).toInt().coerceAtLeast(1)

/**
 * Кнопка питания: три слоя Lottie (under, body, over) и иконка на диске.
 * При waiting или warn без подключения берутся оранжевые варианты слоёв (*_wait).
 *
 * Таймлайн t (сек): LOOP_A..LOOP_B — петля ожидания, ON_A..ON_B — подключено,
 * ON_B..OFF_B — выключение. Прогресс слоёв — t / TOTAL.
 */
@Composable
fun PowerButton(
    connected: Boolean,
    busy: Boolean,
    waiting: Boolean,
    warn: Boolean,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
    disc: Dp = 180.dp,
    disconnecting: Boolean = false,
) {
    val haptic = LocalHapticFeedback.current
    val lite = LocalLiteGraphics.current
    // Весь компонент масштабируется под disc.
    val boxSize = disc / DISC_IN_COMP
    val under = powerPart("under")
    val body = powerPart("body")
    val over = powerPart("over")
    val underW = powerPart("under_wait")
    val bodyW = powerPart("body_wait")
    val overW = powerPart("over_wait")

    val useOrange = waiting || (warn && !connected)

    // позиция на таймлайне, сек
    val t = remember { Animatable(if (connected) ON_A else 0f) }
    // 0 — выключено, 1 — петля ожидания, 2 — подключено
    val mode = when {
        // Order matters: disconnecting wins over waiting, and busy counts as the loop only while
        // not yet connected.
        disconnecting -> 0
        waiting || (busy && !connected) -> 1
        connected -> 2
        else -> 0
    }
    // при первом показе в подключённом состоянии анимацию не проигрываем
    var settled by remember { mutableStateOf(mode == 2) }
    // Restarts on every mode or lite change, cancelling the running animation, which is what stops
    // the endless loop below; settled skips only the first run when the button first appears
    // connected, leaving t at ON_A.
    LaunchedEffect(mode, lite) {
        if (settled) {
            settled = false
            if (mode == 2) return@LaunchedEffect
        }
        when (mode) {
            1 -> { // петля ожидания; в lite — без повторов
                // Entering the loop from outside its range restarts from 0 and ramps to LOOP_A in
                // 300 ms.
                if (t.value !in LOOP_A..LOOP_B) { t.snapTo(0f); t.animateTo(LOOP_A, tween(300, 0, LinearEasing)) }
                if (lite) return@LaunchedEffect
                while (true) {
                    // The duration matches the remaining span, so a full pass from 0.3 to 2.3
                    // takes 2000 ms.
                    t.animateTo(LOOP_B, tween(ms(LOOP_B - t.value), 0, LinearEasing))
                    t.snapTo(LOOP_A)
                }
            }
            2 -> {
                if (t.value < LOOP_B)
                    // Finishes the current loop pass at 0.6 of its speed, e.g. from t = 1.3 it
                    // takes 600 ms; from at or before LOOP_A it jumps straight to LOOP_B.
                    if (t.value > LOOP_A) t.animateTo(LOOP_B, tween(ms((LOOP_B - t.value) * 0.6f), 0, LinearEasing))
                    else t.snapTo(LOOP_B)
                if (lite) { t.snapTo(ON_A); return@LaunchedEffect }
                // From LOOP_B this plays the 1200 ms lead-in to the connected segment.
                if (t.value < ON_A) t.animateTo(ON_A, tween(ms(ON_A - t.value), 0, LinearEasing))
                // Plays the 4000 ms connected segment twice and ends snapped to ON_A, where it
                // rests.
                repeat(2) { t.animateTo(ON_B, tween(ms(ON_B - t.value), 0, LinearEasing)); t.snapTo(ON_A) }
            }
            else -> {
                // из подключённого — сегмент выключения, из петли — плавно к нулю
                if (t.value >= LOOP_B) {
                    if (lite) t.snapTo(0f)
                    else {
                        // From any connected position the off segment starts at ON_B and runs 1000
                        // ms to the end of the timeline.
                        t.snapTo(ON_B)
                        t.animateTo(OFF_B, tween(ms(TOTAL - ON_B), 0, FastOutSlowInEasing))
                    }
                } else if (t.value > 0f && !lite) {
                    // From inside the loop, fall back to its start and ease to 0 in 260 ms.
                    if (t.value > LOOP_A) t.snapTo(LOOP_A)
                    t.animateTo(0f, tween(260, 0, BagMotion.exit))
                }
                // Every path through the off branch ends at exactly 0, including the one that just
                // reached OFF_B.
                t.snapTo(0f)
            }
        }
    }

    // отскок иконки при подключении
    val iconScale = remember { Animatable(1f) }
    // Seeded with the first value so the bounce and haptic fire only on a later change.
    var wasConnected by remember { mutableStateOf(connected) }
    LaunchedEffect(connected) {
        if (connected == wasConnected) return@LaunchedEffect
        wasConnected = connected
        if (connected) {
            haptic.performHapticFeedback(HapticFeedbackType.Confirm)
            // After a 60 ms pause the icon shrinks to 0.8 and springs back with low damping, so it
            // overshoots before settling.
            delay(60)
            iconScale.snapTo(0.8f)
            iconScale.animateTo(1f, spring(dampingRatio = 0.42f, stiffness = 400f))
        } else iconScale.snapTo(1f)
    }

    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.94f else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
    )

    val sticksOn = connected && !waiting
    // Priority runs orange, then brand while connecting, then dark when connected, else light;
    // turning dark waits 220 ms and lasts 380 ms.
    val sticks by animateColorAsState(
        targetValue = if (useOrange) BagColors.warn else if (busy && !connected) BagColors.brand
            else if (sticksOn) Color(0xFF09120B) else Color(0xFFF0F7F3),
        animationSpec = tween(if (sticksOn) 380 else 220, if (sticksOn) 220 else 0),
    )

    // The under layer follows the whole timeline, clamped to 0..1.
    val underP = rememberLottiePainter(
        composition = if (useOrange) underW else under,
        progress = { (t.value / TOTAL).coerceIn(0f, 1f) },
    )
    // The body layer always shows its first frame.
    val bodyP = rememberLottiePainter(
        composition = if (useOrange) bodyW else body,
        progress = { 0f },
    )
    // The over layer holds its first frame through the waiting loop and follows the timeline only
    // after LOOP_B.
    val overP = rememberLottiePainter(
        composition = if (useOrange) overW else over,
        progress = { if (t.value <= LOOP_B) 0f else (t.value / TOTAL).coerceIn(0f, 1f) },
    )

    Box(
        modifier = modifier
            .size(boxSize)
            .semantics {
                role = Role.Button
                // busy is checked first, so a connected button that is busy still offers cancel.
                contentDescription = when {
                    busy -> tr("Отменить подключение")
                    connected -> tr("Отключить")
                    else -> tr("Подключить")
                }
            }
            .handCursor(),
        contentAlignment = Alignment.Center,
    ) {
        // All three layers share the press scale, shrinking to 0.94 together.
        Image(
            painter = underP, contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = pressScale; scaleY = pressScale },
        )
        Image(
            painter = bodyP, contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = pressScale; scaleY = pressScale },
        )
        Image(
            painter = overP, contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = pressScale; scaleY = pressScale },
        )
        // Only the disc takes taps, not the larger box; the press ripple is off and focusRing
        // marks keyboard focus on the same source.
        Box(
            modifier = Modifier
                .size(disc)
                .clip(CircleShape)
                .focusRing(source, CircleShape)
                .clickable(interactionSource = source, indication = null) {
                    // The haptic mirrors the action: off when connected or busy, on otherwise.
                    haptic.performHapticFeedback(
                        if (connected || busy) HapticFeedbackType.ToggleOff else HapticFeedbackType.ToggleOn,
                    )
                    onTap()
                },
            contentAlignment = Alignment.Center,
        ) {
            // Press and bounce multiply, e.g. 0.94 × 0.8 gives about 0.75 at the start of a
            // pressed bounce.
            Box(
                modifier = Modifier.graphicsLayer { scaleX = pressScale * iconScale.value; scaleY = pressScale * iconScale.value },
                contentAlignment = Alignment.TopStart,
            ) {
                // The icon is 0.345 of the disc, 62.1.dp at the default size, tinted by the
                // animated colour.
                BagIcon(if (waiting) BagIcons.Wifi else BagIcons.Power, disc * 0.345f, sticks)
            }
        }
    }
}

/**
 * The same button as the Home screen names its state: [on] is connected, [shaky] the warn look,
 * [onClick] the tap and [size] the disc.
 */
@Composable
fun PowerButton(
    on: Boolean,
    busy: Boolean,
    waiting: Boolean,
    shaky: Boolean,
    onClick: () -> Unit,
    size: Dp = 180.dp,
    disconnecting: Boolean = false,
) {
    // Leaves modifier at its default.
    PowerButton(on, busy, waiting, shaky, onClick, disc = size, disconnecting = disconnecting)
}
