/*
 * Shows a full-screen connection error. The raw error string is sorted by troubleKind into one of
 * three Trouble kinds, and that kind picks the title, the body text, the accent colour, and which
 * hints and retry controls appear. TroubleScreen keeps only local state: a one-shot fade-in flag
 * and a one-minute timer that restarts whenever the sorted kind changes. Sorting matches Russian
 * phrases, and a translated message is first mapped back to its Russian key, so both languages
 * give the same result. title and body are plain lookups used only by the composable.
 */
package pro.zenridor.bag.presentation

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import kotlinx.coroutines.delay
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagButton
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.bagGlass
import pro.zenridor.bag.domain.humanError
import pro.zenridor.bag.l10n.en
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.desktopPlatform
import pro.zenridor.bag.res.Res
import pro.zenridor.bag.res.logo

/** Экран ошибки подключения. Пользователь
 *  видит: что происходит, что с этим делать, и когда чинить не надо. */
@Composable
fun TroubleScreen(error: String, onRetry: () -> Unit) {
    // trouble is recomputed on each recomposition from error, but it is an enum, so effects keyed
    // on it restart only when the kind changes, not when the error wording alone changes.
    val trouble = troubleKind(error)
    // Лёгкий въезд.
    var shown by remember { mutableStateOf(false) }
    // Setting shown after the first composition makes the animation run from 0 to 1 rather than
    // start at its target; LaunchedEffect(Unit) fires once each time the screen enters
    // composition.
    LaunchedEffect(Unit) { shown = true }
    val enter by animateFloatAsState(if (shown) 1f else 0f, tween(520, easing = FastOutSlowInEasing))
    // «Долго ждёт службу?» — через минуту показываем подсказку.
    var longWait by remember { mutableStateOf(false) }
    // Moving from Network to Service, for example, resets longWait and starts a fresh 60-second
    // wait. Leaving composition cancels the pending delay, so the flag is never set on a screen
    // that is gone.
    LaunchedEffect(trouble) {
        longWait = false
        delay(60_000)
        longWait = true
    }

    // Only Access uses the warning colour; Service and Network share the brand colour.
    val accent = if (trouble == Trouble.Access) BagColors.warn else BagColors.brand
    // Дышащее живое кольцо вокруг лого.
    val breath = rememberInfiniteTransition(label = "trouble")
    // ring jumps back to 0 after each 2.6 s cycle, so the rings only ever move outward. halo
    // reverses instead, so the glow swells and fades between 55% and full strength.
    val ring by breath.animateFloat(0f, 1f, infiniteRepeatable(tween(2600, easing = LinearEasing)), label = "ring")
    val halo by breath.animateFloat(0.55f, 1f, infiniteRepeatable(tween(1600, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "glow")

    Column(
        Modifier.widthIn(max = 380.dp).padding(horizontal = 8.dp).graphicsLayer {
            alpha = enter
            // Offsets are raw pixels. At enter 0 the column sits 24 px lower and is invisible; at
            // enter 0.5 it is 12 px lower and half opaque.
            translationY = (1f - enter) * 24f
        },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Логотип в живом ореоле: мягкое тёплое свечение + два расходящихся кольца.
        Box(Modifier.size(168.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(168.dp)) {
                val c = Offset(size.width / 2f, size.height / 2f)
                // тёплый ореол
                drawCircle(
                    Brush.radialGradient(listOf(accent.copy(alpha = 0.22f * halo), accent.copy(alpha = 0f)), c, size.width / 2f),
                    radius = size.width / 2f, center = c,
                )
                // два пульсирующих кольца
                for (i in 0 until 2) {
                    // The second ring is half a cycle behind the first. When ring is 0.7, the
                    // rings have p 0.7 and 0.2 (1.2 mod 1). Radius grows from 46 dp to 82 dp while
                    // alpha falls from 0.35 to 0, so each ring vanishes as it reaches the 84 dp
                    // half-width of the canvas.
                    val p = ((ring + i * 0.5f) % 1f)
                    val a = 0.35f * (1f - p)
                    drawCircle(accent.copy(alpha = a), radius = 46.dp.toPx() + p * 36.dp.toPx(), center = c, style = Stroke(1.5.dp.toPx()))
                }
            }
            Image(
                painter = painterResource(Res.drawable.logo),
                contentDescription = null,
                modifier = Modifier.size(84.dp).clip(RoundedCornerShape(20.dp)),
            )
        }

        Spacer(Modifier.height(18.dp))
        Text(title(trouble), color = BagColors.text, fontSize = 21.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 27.sp)
        Spacer(Modifier.height(10.dp))
        Text(body(trouble, error), color = BagColors.hint, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)

        // Only Network gets the connectivity tip.
        if (trouble == Trouble.Network) {
            Spacer(Modifier.height(18.dp))
            Row(
                Modifier.bagGlass(RoundedCornerShape(16.dp)).padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BagIcon(BagIcons.Wifi, 18.dp, BagColors.brand)
                Spacer(Modifier.width(10.dp))
                Text(
                    tr("Проверьте интернет: откройте любой сайт или переключите Wi‑Fi и мобильную сеть"),
                    color = BagColors.text, fontSize = 13.sp, lineHeight = 18.sp,
                )
            }
        }

        // The hint appears only once the kind has stayed Service for a full minute without
        // changing.
        if (trouble == Trouble.Service && longWait) {
            Spacer(Modifier.height(14.dp))
            Text(
                tr("Ждёте дольше минуты? Перезагрузите компьютер. Если не поможет, переустановите BAG с zenridor.ru"),
                color = BagColors.warn, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 18.sp,
            )
        }

        Spacer(Modifier.height(22.dp))
        // Access gets neither a retry button nor the retry line. This composable starts no retries
        // itself; onRetry runs only when the button is pressed.
        if (trouble != Trouble.Access) {
            // Кнопка ручного повтора и индикатор автоматического повтора.
            BagButton(tr("Повторить"), onClick = onRetry, modifier = Modifier.width(220.dp))
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(12.dp), color = BagColors.hint, strokeWidth = 1.5.dp)
                Spacer(Modifier.width(8.dp))
                Text(tr("Пробую снова сам…"), color = BagColors.hint, fontSize = 12.sp)
            }
        }
    }
}

/** Определяет вид проблемы по тексту ошибки. */
fun troubleKind(error: String, desktop: Boolean = desktopPlatform): Trouble {
    // Matching is by substring on lowercased text, so the error messages must keep these exact
    // phrases. Access is checked first and wins over any Service phrase in the same text. Anything
    // unmatched, including an empty string, is treated as Network.
    // The message may come already through tr(); its Russian key is matched, so both languages agree.
    val low = (en.entries.firstOrNull { it.value == error }?.key ?: error).lowercase()
    // A text containing both "не запущена" and "служба bag" counts as Service. "служба bag не
    // отвечает" counts as Service only when desktop is true; otherwise it falls through to
    // Network.
    return when {
        "установил другой пользователь" in low || "может только администратор" in low -> Trouble.Access
        "на этом компьютере не запущена" in low || "на этом mac не запущена" in low ||
            "токен службы не найден" in low || ("не запущена" in low && "служба bag" in low) -> Trouble.Service
        // desktop defaults to desktopPlatform, and passing it explicitly lets a caller sort the
        // text as if on another platform.
        desktop && "служба bag не отвечает" in low -> Trouble.Service
        else -> Trouble.Network
    }
}

/**
 * Each title is passed through tr when it is built, so it follows the current language.
 */
private fun title(t: Trouble) = when (t) {
    Trouble.Service -> tr("BAG ещё запускается")
    Trouble.Access -> tr("Нет доступа к BAG")
    Trouble.Network -> tr("Наши системы сейчас работают нестабильно")
}

private fun body(t: Trouble, error: String) = when (t) {
    Trouble.Service -> tr("Окно ждёт службу BAG на этом компьютере и подключится само. Обычно это несколько секунд.")
    // For Access the body is the error itself through humanError rather than fixed text, so the
    // reason the message gave, such as another user's install or the need for an administrator,
    // reaches the user.
    Trouble.Access -> humanError(error)
    Trouble.Network -> tr("Если проблема на нашей стороне, вам ничего не надо делать: всё заработает само.")
}
