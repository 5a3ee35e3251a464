package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.FreePlan
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.domain.dayMonthText
import pro.zenridor.bag.domain.formatBytesLeft
import pro.zenridor.bag.domain.nowEpochMillis
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.platform.payLinksAllowed
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Free-plan traffic nudge card: shown once the plan's traffic is nearly or fully used,
 *  offering a trial or a subscription, and dismissible per stage. */
@Composable
private fun FreeNudge(p: FreePlan, tunnel: ApiTunnelController, prefs: UiPrefs?) {
    // A non-positive limit means there is nothing to measure against, and without prefs the snooze
    // cannot be read or stored.
    if (p.limitBytes <= 0 || prefs == null) return
    // Stage: out (limit reached) or near (≥80% used); below that nothing is shown.
    val out = p.usedBytes >= p.limitBytes
    val stage = when {
        out -> "out"
        // Multiplying before dividing keeps integer precision: with a limit of 1000 bytes, "near"
        // starts at 800 used.
        p.usedBytes >= p.limitBytes * 8 / 10 -> "near"
        else -> return
    }
    val trialEligible = p.trialAvailable && p.trialDays > 0
    val payOk = payLinksAllowed
    if (!trialEligible && !payOk) return  // nothing actionable
    // The snooze is kept per stage, so dismissing "near" does not hide the later "out" card.
    if (prefs.nudgeSnoozedUntil(stage) > nowEpochMillis()) return  // dismissed this stage
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Keyed by stage, so "shown" is reported again when the stage changes; a failed report is
    // ignored.
    LaunchedEffect(stage) { runCatching { tunnel.api.freeNudge(stage, "shown") } }

    // Usage can exceed the limit, so the remainder is clamped to zero.
    val left = (p.limitBytes - p.usedBytes).coerceAtLeast(0L)
    val resetDate = dayMonthText(p.resetsAt)
    // Headline = what happened (remaining / exhausted); body = the detail
    // (reset date / subscription benefits).
    val title = if (stage == "out") tr("Бесплатные гигабайты закончились")
                else trf("Осталось {left} бесплатно", "left" to formatBytesLeft(left))
    val body = when {
        // Without a known reset date, the date sentence is dropped.
        stage == "out" && resetDate.isNotEmpty() ->
            trf("Снова будут {date}. С подпиской — без лимита и все страны уже сейчас.", "date" to resetDate)
        stage == "out" -> tr("С подпиской — без лимита и все страны уже сейчас.")
        else -> tr("С подпиской — без лимита и все страны.")
    }
    val tone = if (stage == "out") BagColors.warn else BagColors.brand
    val label = when {
        busy -> tr("Включаю…")
        trialEligible -> plural3(p.trialDays, "Попробовать {n} день бесплатно",
            "Попробовать {n} дня бесплатно", "Попробовать {n} дней бесплатно")
        else -> tr("Оформить подписку")
    }
    // Tapping the button starts the trial when one is on offer, otherwise the payment.
    val start: () -> Unit = {
        if (!busy) {
            // The busy flag stops repeated taps from launching a second request.
            busy = true; err = null
            scope.launch {
                runCatching {
                    if (trialEligible) tunnel.startTrial(stage) else tunnel.openPayment(stage)
                }.onFailure { err = it.message }
                // Cleared after both success and failure; a failure message replaces the body
                // text.
                busy = false
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    // Shared notice card; "Не сейчас" snoozes this stage.
    BagNotice(
        text = err ?: body,
        tone = tone,
        icon = BagIcons.Crown,
        actionLabel = label,
        onAction = start,
        title = title,
        dismissLabel = tr("Не сейчас"),
        onDismiss = {
            prefs.dismissNudge(stage, out)
            scope.launch { runCatching { tunnel.api.freeNudge(stage, "dismissed") } }
        },
    )
}

/** RU plural-category pick (one/few/many). */
private fun plural3(n: Int, one: String, few: String, many: String): String {
    val mod10 = n % 10
    val mod100 = n % 100
    val form = when {
        mod10 == 1 && mod100 != 11 -> one
        // Picks the Russian plural form: 1 and 21 take "one", 11 stays "many"; 2–4 and 22 take
        // "few", 12–14 stay "many"; e.g. 5 → "many".
        mod10 in 2..4 && mod100 !in 12..14 -> few
        else -> many
    }
    return trf(form, "n" to n.toString())
}
