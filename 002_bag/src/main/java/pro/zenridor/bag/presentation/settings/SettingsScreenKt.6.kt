package pro.zenridor.bag.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import pro.zenridor.bag.data.api.LanProxy
import pro.zenridor.bag.data.api.Settings
import pro.zenridor.bag.data.api.SettingsUpdate
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.components.BagChevron
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagSwitch
import pro.zenridor.bag.design.components.toggleOf
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.presentation.Saver
import pro.zenridor.bag.tunnel.ApiTunnelController

@Composable
private fun SplitRow(onSplit: () -> Unit, blue: Color) {
    BagRow(
        title = tr("Сайты мимо туннеля"),
        subtitle = tr("Свои сайты и список BAG"),
        icon = { SplitIcon(blue) },
        trailing = { BagChevron() },
        onClick = onSplit,
    )
}

@Composable private fun SplitIcon(blue: Color) = BagPlate(BagIcons.Split, blue)

@Composable
private fun AppsRow(onApps: () -> Unit, blue: Color) {
    BagRow(
        title = tr("Приложения мимо туннеля"),
        subtitle = tr("Выбранные приложения идут напрямую"),
        icon = { AppsIcon(blue) },
        trailing = { BagChevron() },
        onClick = onApps,
    )
}

@Composable private fun AppsIcon(blue: Color) = BagPlate(BagIcons.Apps, blue)

/**
 * Доступ к локальной сети: и переключатель, и нажатие на строку меняют один флаг `lanAllowed`.
 */
@Composable
private fun LanRow(
    connected: Boolean,
    android: Boolean,
    s: Settings?,
    saver: Saver,
    tunnel: ApiTunnelController,
    scope: CoroutineScope,
    teal: Color,
    settings: MutableState<Settings?>,
    error: MutableState<String?>,
    policy: MutableState<String?>,
) {
    // While settings are not loaded (s is null) both the switch and the row toggle show off, so
    // the first tap sends lanAllowed = true.
    BagRow(
        title = tr("Доступ к локальной сети"),
        subtitle = when {
            // Offline, and always on android, the subtitle says the change applies now; only a
            // connected non-android session is told it waits for the next connection.
            !connected -> tr("Принтер и телевизор доступны")
            android -> tr("Принтер и телевизор доступны")
            else -> tr("Со следующего подключения")
        },
        icon = { WifiIcon(teal) },
        trailing = {
            BagSwitch(
                checked = s?.lanAllowed ?: false,
                onCheckedChange = remember(saver, tunnel, scope) {
                    { it: Boolean -> update(saver, settings, tunnel, scope, error, policy, SettingsUpdate(lanAllowed = it)) }
                },
            )
        },
        onClick = toggleOf(
            s?.lanAllowed ?: false,
            onChange = remember(saver, tunnel, scope) {
                { it: Boolean -> update(saver, settings, tunnel, scope, error, policy, SettingsUpdate(lanAllowed = it)) }
            },
        ),
    )
}

@Composable private fun WifiIcon(teal: Color) = BagPlate(BagIcons.Wifi, teal)

@Composable
private fun ProxyRow(lp: LanProxy, onLanProxy: () -> Unit, status: State<Status?>, teal: Color) {
    BagRow(
        title = tr("Прокси для сети"),
        subtitle = if (!lp.enabled) tr("Выключен") else {
            // A null status and an empty lanAddr both fall back to the configured port, e.g. "порт
            // 8080 · …" until the tunnel reports an address.
            val addr = status.value?.lanAddr
            if (!addr.isNullOrEmpty()) addr else trf("порт {port} · поднимется с туннелем", "port" to lp.port)
        },
        icon = { TvIcon(teal) },
        trailing = { BagChevron() },
        onClick = onLanProxy,
    )
}

@Composable private fun TvIcon(teal: Color) = BagPlate(BagIcons.Tv, teal)

@Composable private fun LaptopIcon(teal: Color) = BagPlate(BagIcons.Laptop, teal)
