/*
 * Renders a settings card that summarises the PolicyInfo values and offers a guarded reset of user
 * overrides. PolicyCard puts composable lambdas in a row list for BagGroup, turning raw values
 * into text through PolicyStore formatters, and PolicyRow stacks each label over its value. A
 * remembered askReset flag drives a two-step reset: the button sets it, and a warning notice with
 * confirm and cancel then appears below the group.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.data.api.PolicyInfo
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagMono
import pro.zenridor.bag.design.Graphite3
import pro.zenridor.bag.design.Spacing
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.BackStep

/** Карточка рекомендаций BAG с возвратом к рекомендованным настройкам. */
@Composable
private fun PolicyCard(p: PolicyInfo, onReset: () -> Unit) {
    // The list is rebuilt on every recomposition, so it always reflects the current PolicyInfo and
    // askReset.
    val rows = mutableListOf<@Composable () -> Unit>()
    // All policy rows sit in this one lambda, so BagGroup gets them as a single item; optional
    // rows are skipped when disabled or userSet is empty or notes is null.
    rows.add {
        PolicyRow("Защита от DPI", PolicyStore.preset(p.antiDpi))
        PolicyRow("Кеш DNS", PolicyStore.ttl(p.dnsCacheTtlSec))
        PolicyRow("Транспорт WebSocket", PolicyStore.ws(p.wsAlpn))
        if (p.disabled.isNotEmpty())
            PolicyRow("Опции, выкл. по умолчанию", p.disabled.joinToString(", ") { PolicyStore.opt(it) })
        p.notes?.let { PolicyRow("Заметки BAG", it, mono = false) }
        if (p.userSet.isNotEmpty()) PolicyRow("Ваши своды", p.userSet.joinToString(", ") { PolicyStore.optName(it) })
    }
    var askReset by remember { mutableStateOf(false) }
    // While the confirmation is open, back dismisses it
    BackStep(askReset, remember { { askReset = false } })
    // The reset offer appears only when userSet has entries, and it is hidden while the
    // confirmation is showing.
    if (p.userSet.isNotEmpty() && !askReset) {
        rows.add {
            BagTextButton(tr("Вернуть рекомендованные настройки"), remember { { askReset = true } })
        }
    }
    BagGroup(tr("РЕКОМЕНДАЦИИ BAG"), rows = rows)
    if (askReset) {
        Spacer(Modifier.height(8.dp))
        BagNotice(
            tr("Вернуть рекомендованные настройки? То, что вы меняли сами, заменится советами BAG."),
            tone = BagColors.warn, icon = BagIcons.Warning, actionLabel = tr("Вернуть"),
            onAction = remember(onReset) { { onReset(); askReset = false } },
        )
        BagTextButton(tr("Отмена"), remember { { askReset = false } })
    }
}

@Composable
private fun PolicyRow(label: String, value: String, mono: Boolean = true) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.page, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(label, color = Graphite3, style = BagMono.caption)
        Text(
            value,
            color = BagColors.ink,
            style = if (mono) BagMono.mono else BagMono.prose,
        )
    }
}
