package pro.zenridor.bag.desktop

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Подписка на статус: обновляет состояние трея и показывает системные уведомления
 * о пересборке туннеля.
 */
internal suspend fun collectTrayStatus(
    tunnel: ApiTunnelController,
    tray: DesktopTray,
    shown: MutableState<Boolean>,
) {
    val notices = RebuildNotices()
    // One RebuildNotices lives for the whole collection, so its state carries across emissions;
    // this suspends until the flow ends.
    tunnel.status.collect(TrayStatusCollector(tray, notices, shown))
}
