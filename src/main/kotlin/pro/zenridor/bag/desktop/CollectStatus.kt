/*
 * Routes every tunnel status update to the tray through a NoticeCollector that shares one
 * RebuildNotices.
 */
package pro.zenridor.bag.desktop

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.tunnel.ApiTunnelController

internal suspend fun collectStatus(
    tunnel: ApiTunnelController,
    macTray: MacTray,
    shown: MutableState<Boolean>,
) {
    val notices = RebuildNotices()
    tunnel.status.collect(NoticeCollector(macTray, notices, shown))
}
