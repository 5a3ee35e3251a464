package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.design.components.FlagBadge
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.awaitOnScreen
import pro.zenridor.bag.tunnel.ApiTunnelController

/*
 * «Мои серверы»: собственные узлы пользователя. Список подтягивается с сервера, переключение —
 * через `connectOwn` в [HomeViewModel] или возврат на авто (`goAuto`).
 */

/** Префикс значения выбора для собственных серверов. */
const val OWN_PICK = "own:"

/** Блок собственных серверов; при пустом списке ничего не рисует. */
@Composable
internal fun OwnServersBlock(
    tunnel: ApiTunnelController,
    vm: HomeViewModel,
    busy: Boolean,
    onOpen: (Int) -> Unit,
) {
    // Пока экран виден, тихо обновляем список раз в 5 секунд.
    LaunchedEffect(Unit) { while (true) { awaitOnScreen(); runCatching { tunnel.api.ownServers() }.onSuccess { OwnUi.servers = it }; delay(5_000) } }
    val own = OwnUi.servers
    // This check stays below the LaunchedEffect on purpose. With an empty list the effect is still
    // started, so polling can fill the list later. If the early return came first, an empty list
    // would never be refreshed.
    if (own.isEmpty()) return

    Text(
        tr("Мои серверы"),
        modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
        style = BagTypography.hint.copy(fontSize = 13.sp),
    )
    for (o in own) {
        // A tap on the card opens the server screen by nodeId. The action button inside the row
        // handles its own click separately.
        BagCard(Modifier.fillMaxWidth(), onClick = { onOpen(o.nodeId) }) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // With an empty country no flag is drawn. The 12dp spacer is still kept, so the
                // name keeps a small left gap.
                if (o.country.isNotEmpty()) FlagBadge(o.country.uppercase(), size = 26.dp)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column all the width left over, which pushes the
                // action button to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(o.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(2.dp))
                    // Any state other than the three named ones shows as "Доступен" in the hint
                    // colour and gets a Connect button. New server states therefore fall back to
                    // connectable.
                    Text(ownStateText(o.state), style = BagTypography.hint.copy(color = ownStateColor(o.state)))
                }
                // Только контекстное действие — весь ряд открывает экран.
                when (o.state) {
                    "connected" -> {} // подключён — ничего не предлагаем
                    "unavailable" -> {} // сервер готовится — кнопка лишняя
                    "down" -> BagTextButton(tr("Перейти на авто"), onClick = { vm.goAuto() }, enabled = !busy)
                    else -> BagTextButton(tr("Подключиться"), onClick = { vm.connectOwn(o.nodeId) }, enabled = !busy)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
    // Together with the 8dp after the last card, this leaves 12dp below the block.
    Spacer(Modifier.height(4.dp))
}

/** Человекочитаемый статус собственного сервера. */
fun ownStateText(s: String): String = when (s) {
    "connected" -> tr("Подключён")
    "down" -> tr("Не отвечает")
    "unavailable" -> tr("Готовится")
    else -> tr("Доступен")
}

/** Цвет статуса: brand — подключён, warn — не отвечает, иначе hint. */
fun ownStateColor(s: String) = when (s) {
    "connected" -> BagColors.brand
    "down" -> BagColors.warn
    else -> BagColors.hint
}
