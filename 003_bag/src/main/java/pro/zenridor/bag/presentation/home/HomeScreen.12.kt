/*
 * Draws the home screen's server picker row entirely from the values the caller passes in; it
 * keeps no state of its own. The leading badge and both text lines are each picked by a when
 * cascade in which the first matching branch wins, so the order of the branches sets their
 * priority.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.FlagBadge
import pro.zenridor.bag.domain.BagServer
import pro.zenridor.bag.l10n.tr

// Content of the server picker: the flag or icon, the chosen server's label and a status line, and a chevron.
@Composable
private fun ServerPickerRow(
    showLast: Boolean, lastCountry: String,
    current: BagServer?, lastLabel: String,
    ui: HomeUi, inFlight: Boolean, status: Status,
) {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when {
            // The last-used country takes precedence only when showLast is set and the code is
            // non-empty; otherwise it falls through. For example, showLast true, lastCountry ""
            // and current null shows the Bolt icon.
            showLast && lastCountry.isNotEmpty() -> FlagBadge(lastCountry, 26.dp)
            current == null -> BagIcon(BagIcons.Bolt, 22.dp, BagColors.brand)
            // current is smart-cast to non-null here because the branch above already caught null.
            current.countryCode.isNotEmpty() -> FlagBadge(current.countryCode, 26.dp)
            else -> BagIcon(BagIcons.Server, 22.dp, BagColors.hint)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the leftover width, so the chevron stays at the end and
        // long labels are cut to one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            // A chosen server's label always wins, even when showLast is true.
            Text(
                current?.label ?: if (showLast) lastLabel else tr("Автоматически"),
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = when {
                    // Disconnecting is checked before inFlight and connected, so transient states
                    // override the idle hints.
                    ui.disconnecting -> tr("Отключаюсь…")
                    inFlight -> if (current == null) tr("Ищу самый быстрый…") else tr("Подключаюсь…")
                    status.connected -> tr("Сменить сервер")
                    // Reached only when not in flight and not connected.
                    showLast -> tr("В прошлый раз · автовыбор")
                    current == null -> tr("Самый быстрый · выбрать вручную")
                    else -> tr("Выбрать сервер")
                },
                style = BagTypography.hint,
            )
        }
        BagIcon(BagIcons.ChevronRight, 20.dp, BagColors.hint)
    }
}
