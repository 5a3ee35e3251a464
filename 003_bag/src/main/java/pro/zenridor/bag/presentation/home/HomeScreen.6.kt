/*
 * Shows a card for the free API plan on the home screen, fed by a plan value that starts from a
 * session-wide variable or a JSON cache in preferences. A coroutine polls the tunnel's API for the
 * plan and writes each result to state and to the cache. Depending on the plan, the card shows
 * quota and usage when active, shows an enable button when available, or shows nothing. The plan's
 * active flag is also reported to the caller.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.data.api.FreePlan
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagProgressBar
import pro.zenridor.bag.design.components.ProbingDots
import pro.zenridor.bag.design.components.bagClickable
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Последний известный план за сессию: при повторном входе на экран карточка появляется сразу. */
private var lastFreePlan: FreePlan? = null

/**
 * Бесплатный API-тариф: активация и квота.
 */
@Composable
private fun FreePlanCard(
    tunnel: ApiTunnelController,
    refresh: String = "",
    prefs: UiPrefs? = null,
    unlimited: Boolean = false,
    onActive: (Boolean) -> Unit = {},
) {
    // Стартовое значение: последний план за сессию, иначе дисковый кэш.
    val planState = remember {
        mutableStateOf(
            lastFreePlan ?: prefs?.freePlanJson?.takeIf { it.isNotEmpty() }?.let {
                // A missing, empty or undecodable cached string gives null, so the card stays
                // hidden until the first successful poll.
                runCatching { BagApi.json.decodeFromString<FreePlan>(it) }.getOrNull()
            }
        )
    }
    // This runs after every composition, so the session variable keeps the latest plan, including
    // ones set by polling, for the next time the screen is shown.
    SideEffect { lastFreePlan = planState.value }
    val busyState = remember { mutableStateOf(false) }
    val busy = busyState.value
    val errorHolder = remember { mutableStateOf<String?>(null) }
    val error = errorHolder.value
    val scope = rememberCoroutineScope()

    // Опрос квоты: при смене refresh и каждую минуту.
    LaunchedEffect(refresh) {
        // The loop runs until the effect is cancelled, when refresh changes or the card leaves
        // composition. A new refresh key restarts it with an immediate fetch.
        while (true) {
            // Failures are ignored: the previous plan stays on screen and no error is set.
            runCatching { tunnel.api.freePlan() }
                .onSuccess { fresh ->
                    planState.value = fresh
                    // The JSON copy feeds the start value on a later launch, when the session
                    // variable is empty.
                    prefs?.rememberFreePlan(BagApi.json.encodeToString(fresh))
                }
            delay(60_000)
        }
    }

    // Сообщаем наружу, активен ли план.
    LaunchedEffect(planState.value?.active) { onActive(planState.value?.active ?: false) }

    val p = planState.value
    // Карточку не показываем без плана, пока тариф недоступен и не активен,
    // а также при активном тарифе на безлимитном доступе.
    val plan = p ?: return
    // These returns come after both effects are set up, so polling and the onActive report go on
    // even while the card is hidden.
    if (!plan.available && !plan.active) return
    if (plan.active && unlimited) return
    if (plan.active) {
        // Clamped so overuse never shows a negative figure, e.g. limit 5000 and used 5200 give 0.
        val remaining = (plan.limitBytes - plan.usedBytes).coerceAtLeast(0)
        Spacer(Modifier.height(12.dp))
        // Активировано: строка квоты и полоса израсходованного.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            freePlanCardContent(remaining, plan, scope, tunnel)
        }
        Spacer(Modifier.height(8.dp))
        // A zero limit gives 0f instead of dividing by zero; limit 1000 and used 250 give 0.25.
        val progress = if (plan.limitBytes > 0) plan.usedBytes.toFloat() / plan.limitBytes else 0f
        // The threshold uses integer division: with limit 1000 it is 100, so remaining 99 turns
        // the bar to warn and 100 keeps brand.
        BagProgressBar(progress, if (remaining < plan.limitBytes / 10) BagColors.warn else BagColors.brand, Modifier.widthIn(max = 260.dp))
        Spacer(Modifier.height(4.dp))
    } else {
        Spacer(Modifier.height(14.dp))
        // The 999.dp radius is larger than half the row height, so the corners are fully rounded
        // into a pill.
        val shape = RoundedCornerShape(999.dp)
        // Clicks are disabled while busy, so repeated taps cannot start another call to
        // freePlanClick.
        Row(
            Modifier
                .clip(shape).background(BagColors.brand.copy(alpha = 0.12f))
                .border(1.dp, BagColors.brand.copy(alpha = 0.35f), shape)
                .bagClickable(!busy, shape, BagColors.brand, true) { freePlanClick(scope, busyState, errorHolder, tunnel, planState) }
                .padding(horizontal = 16.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While busy, animated dots and different text replace the icon and label.
            if (busy) ProbingDots()
            else BagIcon(BagIcons.Bolt, size = 16.dp, tint = BagColors.brand)
            Spacer(Modifier.width(8.dp))
            Text(
                if (busy) tr("Включаю бесплатный тариф…") else tr("Бесплатно 5 ГБ в неделю · Включить"),
                color = BagColors.brand, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        // The error notice appears only in the inactive branch, under the enable button.
        error?.let {
            Spacer(Modifier.height(8.dp))
            BagNotice(it, BagColors.danger, BagIcons.XCircle)
        }
    }
}
