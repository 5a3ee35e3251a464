package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.data.api.FreePlan
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagProgressBar
import pro.zenridor.bag.design.components.ProbingDots
import pro.zenridor.bag.design.components.bagClickable
import pro.zenridor.bag.domain.formatBytes
import pro.zenridor.bag.domain.formatBytesLeft
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.platform.payLinksAllowed
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.awaitOnScreen
import pro.zenridor.bag.tunnel.ApiTunnelController
import pro.zenridor.bag.tunnel.DemoMode

// Последний удачный ответ: между экранами — в памяти, между запусками приложения — в prefs.
private var lastFreePlan: FreePlan? = null

/** "Бесплатные N ГБ в неделю": неактивный тариф — призыв включить (одно нажатие), активный —
 *  остаток. `refresh` — причина перечитать тариф. Активный тариф у владельца безлимитной
 *  ноды (unlimited) не показывается. */
@Composable
private fun FreePlanCard(tunnel: ApiTunnelController, refresh: String = "", prefs: UiPrefs? = null, unlimited: Boolean = false, onActive: (Boolean) -> Unit = {}) {
    // Starts from the in-memory value, else the JSON saved in prefs. Empty or unparsable JSON
    // gives null, which hides the card until the first successful fetch.
    val planState = remember {
        mutableStateOf(
            lastFreePlan ?: prefs?.freePlanJson?.takeIf { it.isNotEmpty() }
                ?.let { runCatching { BagApi.json.decodeFromString(FreePlan.serializer(), it) }.getOrNull() },
        )
    }
    var p by planState
    // Copies every composed value back to the file-level cache, so the next screen starts with it
    // instead of an empty card.
    SideEffect { lastFreePlan = p }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Смена демо-сцены перезапускает опрос тарифа.
    val demo by DemoMode.scene.collectAsState()
    // Тариф перечитывается раз в минуту, и только пока экран виден.
    LaunchedEffect(refresh, demo) {
        while (true) {
            awaitOnScreen()
            // A failed fetch is dropped silently. The last known plan stays on screen, and the
            // fetch is retried after the 60 s pause.
            runCatching { DemoMode.applyFree(tunnel.api.freePlan()) }.onSuccess {
                p = it
                prefs?.rememberFreePlan(BagApi.json.encodeToString(FreePlan.serializer(), it))
            }
            delay(60_000)
        }
    }
    // Keyed on `active`, so it reports once on first composition (null counts as false) and again
    // only when the flag flips.
    LaunchedEffect(p?.active) { onActive(p?.active == true) }
    // Nothing is drawn until some plan is known.
    val plan = p ?: return
    // Drawn only when the plan is active or can still be enabled.
    if (!plan.available && !plan.active) return
    if (plan.active && unlimited) return
    if (plan.active) {
        // Overuse shows 0 left, never a negative amount.
        val left = (plan.limitBytes - plan.usedBytes).coerceAtLeast(0)
        Spacer(Modifier.height(12.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally), verticalArrangement = Arrangement.spacedBy(6.dp), itemVerticalAlignment = Alignment.CenterVertically) {
            // The text turns to the warning colour below a tenth of the limit. With a 5 GB limit
            // that is under 0.5 GB left.
            Text(
                trf("Бесплатно: осталось {left} из {limit}", "left" to formatBytesLeft(left), "limit" to formatBytes(plan.limitBytes)),
                style = BagTypography.hint.copy(fontSize = 13.sp),
                color = if (left < plan.limitBytes / 10) BagColors.warn else BagColors.hint,
                textAlign = TextAlign.Center,
            )
            // Кнопка «Без лимита» — только там, где разрешены платёжные ссылки.
            if (payLinksAllowed) {
                val linkShape = RoundedCornerShape(999.dp)
                Text(
                    tr("Без лимита"),
                    Modifier
                        .clip(linkShape)
                        .border(1.dp, BagColors.brand.copy(alpha = 0.45f), linkShape)
                        .bagClickable(shape = linkShape, color = BagColors.brand, haptic = true, onClick = {
                            scope.launch {
                                // A failure is only logged; the user sees no message.
                                runCatching { tunnel.api.payInfo() }
                                    .onSuccess { bagOpenUrl(it.enableUrl) }
                                    .onFailure { println("[PAY] payInfo: ${it.bagErrorKind()}") }
                            }
                        })
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                    color = BagColors.brand, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // A zero limit yields an empty bar instead of NaN from 0/0.
        BagProgressBar(
            if (plan.limitBytes > 0) plan.usedBytes.toFloat() / plan.limitBytes else 0f,
            if (left < plan.limitBytes / 10) BagColors.warn else BagColors.brand,
            Modifier.widthIn(max = 260.dp),
        )
        Spacer(Modifier.height(4.dp))
        FreeNudge(plan, tunnel, prefs)
        // Stops here so the enable button is never shown next to an active plan.
        return
    }
    val shape = RoundedCornerShape(999.dp)
    Spacer(Modifier.height(14.dp))
    Row(
        Modifier
            .clip(shape)
            .background(BagColors.brand.copy(alpha = 0.12f))
            .border(1.dp, BagColors.brand.copy(alpha = 0.35f), shape)
            .bagClickable(!busy.value, shape, BagColors.brand, true, onClick = {
                if (busy.value) return@bagClickable
                busy.value = true; error.value = null
                scope.launch {
                    // If `freeOn` throws, the plan is read again, because the switch may have
                    // worked even though the call failed. The error shows only when both calls
                    // fail.
                    runCatching { tunnel.api.freeOn(force = true) }.recover { tunnel.api.freePlan() }
                        .onSuccess { fresh -> p = fresh; error.value = null }
                        .onFailure { error.value = it.bagUserMessage() }
                    // Cleared after both success and failure, so the button never stays in the
                    // busy state.
                    busy.value = false
                }
            })
            .padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (busy.value) ProbingDots() else BagIcon(BagIcons.Bolt, 16.dp, BagColors.brand)
        Spacer(Modifier.width(8.dp))
        Text(
            if (busy.value) tr("Включаю бесплатный тариф…") else tr("Включить бесплатно: 5 ГБ в неделю"),
            fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, color = BagColors.brand,
        )
    }
    error.value?.let {
        Spacer(Modifier.height(8.dp))
        BagNotice(it, BagColors.danger, BagIcons.XCircle)
    }
}
