/*
 * Renders a scrollable settings screen made of one card of five rows followed by a caption.
 * Navigation is delegated: four rows call the onImport, onOverrides, onLanProxy and onLogs
 * callbacks passed in by the caller, and onBack goes to the nav bar. The network proxy row reads
 * live state from vm.lanProxy and from the status State. The advanced row reads and writes
 * prefs.advanced through prefs.chooseAdvanced.
 */
package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.prefs.UiPrefs

/**
 * Settings screen with connections, IP overrides, LAN proxy, server details and log access.
 */
@Composable
fun SettingsScreen(
    vm: ConnectionViewModel,
    status: State<Status?>,
    prefs: UiPrefs,
    onBack: () -> Unit,
    onImport: () -> Unit,
    onOverrides: () -> Unit,
    onLanProxy: () -> Unit,
    onLogs: () -> Unit,
) {
    // Theme colours come from the LocalBagTokens composition local, so the icon plates follow
    // whatever token set an enclosing provider supplies.
    val tokens = LocalBagTokens.current
    val blue = tokens.primary
    val teal = tokens.connectedGreen
    val purple = tokens.violet
    val grey = tokens.grey
    // collectAsState subscribes to vm.lanProxy, so a change to its enabled flag or port recomposes
    // this screen and refreshes the proxy subtitle.
    val lp = vm.lanProxy.collectAsState().value

    Column(Modifier.fillMaxSize()) {
        SettingsNavBar(title = tr("Настройки"), onBack = onBack)
        // verticalScroll is applied before padding, so the inset belongs to the scrolled content
        // and moves with it instead of staying fixed at the viewport edges.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = BagTokens.Spacing.l, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // CONNECTIONS
            BagSection(tr("ПОДКЛЮЧЕНИЯ")) {
                // Wrapping the rows in a single Glass container draws them as one card, not as
                // separate surfaces.
                Glass(modifier = Modifier.fillMaxWidth(), shape = NothingShape) {
                    Column {
                        BagRow(
                            title = tr("Мои подключения"),
                            subtitle = null,
                            leadingIcon = { BagPlate(BagIcons.LinkFlow, blue) },
                            trailing = { FlowChevron() },
                            onClick = onImport,
                        )
                        BagRow(
                            title = tr("Переопределение IP-адресов"),
                            subtitle = null,
                            leadingIcon = { BagPlate(BagIcons.Server, blue) },
                            trailing = { FlowChevron() },
                            onClick = onOverrides,
                        )
                        // When the proxy is enabled, the subtitle shows status.value?.lanAddr. If
                        // status is null, lanAddr is null, or lanAddr is empty, it falls back to
                        // the port text built from lp.port, for example port 8080. When the proxy
                        // is disabled, the subtitle shows the disabled label regardless of status.
                        BagRow(
                            title = tr("Прокси для сети"),
                            subtitle = if (lp.enabled) (status.value?.lanAddr?.ifEmpty { trf("порт {port} · поднимется с туннелем", "port" to lp.port) } ?: trf("порт {port} · поднимется с туннелем", "port" to lp.port)) else tr("Выключен"),
                            leadingIcon = { BagPlate(BagIcons.Tv, teal) },
                            trailing = { FlowChevron() },
                            onClick = onLanProxy,
                        )
                        // The switch and the row click both route through prefs.chooseAdvanced, so
                        // tapping either one changes the same preference, and the checked state is
                        // always read back from prefs.advanced.
                        BagRow(
                            title = tr("Подробности серверов"),
                            subtitle = null,
                            leadingIcon = { BagPlate(BagIcons.Layers, purple) },
                            trailing = { BagSwitch(checked = prefs.advanced, onCheckedChange = { prefs.chooseAdvanced(it) }) },
                            onClick = toggleOf(prefs.advanced) { prefs.chooseAdvanced(it) },
                        )
                        BagRow(
                            title = tr("Журнал"),
                            subtitle = null,
                            leadingIcon = { BagPlate(BagIcons.List, grey) },
                            trailing = { FlowChevron() },
                            onClick = onLogs,
                        )
                    }
                }
            }

            // This caption sits outside the card as a small grey footnote, inset 10dp, below the
            // rows.
            Text(tr("Комбинированный журнал управляющего приложения и ядра туннеля. Сохраняется в файл приватными ссылками."), color = Tx.grey, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 10.dp))
        }
    }
}
