package pro.zenridor.bag.desktop

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.tunnel.ApiTunnelController

/** Ведёт иконку в трее и разовые сообщения по живому статусу туннеля. */
private suspend fun collectTrayStatus(tunnel: ApiTunnelController, tray: DesktopTray, shown: MutableState<Boolean>) {
    // Notice state lives for one collection, so a restarted collector begins fresh.
    val notices = RebuildNotices()
    // Suspends for as long as the status flow runs.
    tunnel.status.collect(TrayStatusCollector(tray, notices, shown))
}
