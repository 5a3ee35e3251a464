/*
 * Mirrors each tunnel status into the tray. The connected flag is set every time, then
 * RebuildNotices may produce a notice, which is posted unless it is hidden-only and the window is
 * open.
 */
package pro.zenridor.bag.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import pro.zenridor.bag.data.api.Status

internal class NoticeCollector(
    private val macTray: MacTray,
    private val notices: RebuildNotices,
    private val shown: MutableState<Boolean>,
) : FlowCollector<Status?> {
    override suspend fun emit(s: Status?) {
        // A null status counts as disconnected.
        macTray.setConnected(s?.connected == true)
        val notice = notices.next(s, System.currentTimeMillis()) ?: return
        // `onlyHidden`: уведомление нужно, только пока окно скрыто.
        if (notice.onlyHidden && shown.value) return
        macTray.notify(notice.title, notice.text)
    }
}
