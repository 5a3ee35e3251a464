package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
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
import pro.zenridor.bag.l10n.trf

// Content of the server picker row: the chosen server or auto mode, its flag,
// the status line and, while connected, the ping.
@Composable
private fun ServerPickerContent(
    auto: Boolean,
    showLast: Boolean,
    lastCountry: String,
    s: BagServer?,
    status: Status,
    connecting: Boolean,
    lastLabel: String,
    ui: HomeUi,
    autoCountry: String?,
) {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Auto mode always shows the bolt, even when a last country exists. A server with an empty
        // country code gets the generic server icon instead of a flag.
        when {
            auto -> BagIcon(BagIcons.Bolt, 22.dp, BagColors.brand)
            showLast && lastCountry.isNotEmpty() -> FlagBadge(lastCountry, 26.dp)
            s == null -> BagIcon(BagIcons.Bolt, 22.dp, BagColors.brand)
            s.countryCode.isNotEmpty() -> FlagBadge(s.countryCode, 26.dp)
            else -> BagIcon(BagIcons.Server, 22.dp, BagColors.hint)
        }
        Spacer(Modifier.width(12.dp))
        // The weight lets the name and hint ellipsize, keeping the ping and chevron at the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = when {
                    auto -> tr("Автоматически")
                    // When shownName returns null, the row falls back to the last label, or to the
                    // auto title when there is none.
                    s != null -> shownName(s, ui) ?: if (showLast) lastLabel else tr("Автоматически")
                    else -> if (showLast) lastLabel else tr("Автоматически")
                },
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            val hintFlag = when {
                // Only auto mode shows a small flag in the hint. The current server's country is
                // preferred over the last one.
                auto -> s?.countryCode ?: if (showLast) lastCountry else null
                else -> null
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // While disconnecting, the flag is hidden so only the "disconnecting" text
                // remains.
                if (!hintFlag.isNullOrEmpty() && !ui.disconnecting) {
                    FlagBadge(hintFlag, 13.dp)
                    Spacer(Modifier.width(5.dp))
                }
                // Branch order matters: disconnecting overrides every other hint, and auto mode is
                // checked before the manual-selection branches, so a connecting or connected state
                // in auto mode never shows the manual hints.
                val hint = when {
                    ui.disconnecting -> tr("Отключаюсь…")
                    auto && connecting -> if (s == null) tr("Ищу самый быстрый…") else trf("Подключаюсь: {server}", "server" to shownName(s, ui))
                    auto && status.connected && autoCountry != null -> trf("Сейчас: {server}", "server" to autoCountry)
                    auto && autoCountry != null -> trf("В прошлый раз: {server}", "server" to autoCountry)
                    auto -> tr("Самый быстрый · нажмите, чтобы выбрать")
                    connecting -> if (s == null) tr("Ищу самый быстрый…") else tr("Подключаюсь…")
                    status.connected -> tr("Сменить страну")
                    showLast -> tr("Выбирается автоматически")
                    s == null -> tr("Самый быстрый · нажмите, чтобы выбрать")
                    else -> tr("Выбрать страну")
                }
                Text(
                    text = hint,
                    style = BagTypography.hint,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // A ping of zero or less is not shown. It is also hidden while connecting.
        if (status.connected && status.pingMs > 0 && !connecting) {
            val ms = status.pingMs
            Text(
                text = "$ms " + tr("мс"),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                style = TextStyle(fontFeatureSettings = "tnum"),
                color = when {
                    // For example, 45 ms shows as brand, 90 ms as warn and 150 ms as danger.
                    ms < 60 -> BagColors.brand
                    ms < 120 -> BagColors.warn
                    else -> BagColors.danger
                },
            )
            Spacer(Modifier.width(8.dp))
        }
        BagIcon(BagIcons.ChevronRight, 20.dp, BagColors.hint)
    }
}
