package pro.zenridor.bag.desktop

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.tunnel.ApiTunnelController

/**
 * Mirrors the tunnel status into the tray glyph and posts a notification when
 * the exit is rebuilt. Collects until cancelled.
 */
internal suspend fun watchTunnelStatus(
    tunnel: ApiTunnelController,
    macTray: MacTray,
    shown: MutableState<Boolean>,
) {
    // One RebuildNotices per watch, so its state lasts across every status this collection sees.
    val notices = RebuildNotices()
    // Suspends for as long as the status flow runs; cancel the caller's coroutine to stop.
    tunnel.status.collect(StatusCollector(macTray, notices, shown))
}
