/*
 * Two private composables for the home screen: one places the upload and download traffic cells
 * side by side, and the other adds status chips to a caller's FlowRow. The chips are chosen from
 * the connection fields of Status and the server selection in HomeUi, and only the game chip is
 * given an onClick.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagChip
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.l10n.tr

// Ряд [↑ Исходящий, ↓ Входящий].
@Composable
private fun trafficRowContent(up: Double, upTotal: Long, down: Double, downTotal: Long) {
    // The 0.95 alpha dims the whole row, so both cells are faded together.
    Row(
        modifier = Modifier
            .alpha(0.95f)
            .padding(horizontal = 18.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        trafficRowCell(icon = BagIcons.ArrowUp, c = BagColors.blue, rate = up, tot = upTotal)
        Spacer(Modifier.width(20.dp))
        trafficRowCell(icon = BagIcons.ArrowDown, c = BagColors.brand, rate = down, tot = downTotal)
    }
}

// Чипы сети / защиты / автовыбора / игрового режима.
@Composable
private fun FlowRowScope.infoChipsContent(
    net: String, status: Status, ui: HomeUi, onGame: (() -> Unit)?, gameOn: Boolean
) {
    if (net.isNotEmpty()) BagChip(BagIcons.Wifi, net)
    // Порядок проверок: защита включена при активном туннеле →
    // выключена при активном туннеле → включена до подключения.
    when {
        // There is no else branch, so a disconnected tunnel with killSwitch false shows no shield
        // chip. While connected, the chip follows killSwitchWanted rather than killSwitch.
        status.connected && status.killSwitchWanted -> BagChip(BagIcons.Shield, tr("Защита включена"), BagColors.brand)
        status.connected -> BagChip(BagIcons.Shield, tr("Защита выключена"), BagColors.warn)
        status.killSwitch -> BagChip(BagIcons.Shield, tr("Защита включена"), BagColors.brand)
    }
    // The auto chip appears only before connecting, with no explicit server chosen and Auto
    // selection.
    if (!status.connected && ui.selectedServer == null && ui.selection == ServerSelection.Auto) {
        BagChip(BagIcons.Bolt, tr("Автовыбор"))
    }
    // A null onGame hides the chip. When the chip is shown, gameOn switches its colour between
    // purple and a 75%-alpha hint.
    if (onGame != null) {
        BagChip(
            BagIcons.Gamepad, tr("Игровой режим"),
            if (gameOn) BagColors.purple else BagColors.hint.copy(alpha = 0.75f),
            onClick = onGame
        )
    }
}
