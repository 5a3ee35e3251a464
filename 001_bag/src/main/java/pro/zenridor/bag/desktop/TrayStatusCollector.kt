/*
 * Mirrors each tunnel status into the tray: the connection flag and profile are set on every
 * emission, then any notice from RebuildNotices becomes a tray notification.
 */
package pro.zenridor.bag.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import pro.zenridor.bag.data.api.Status

internal class TrayStatusCollector(
    private val tray: DesktopTray,
    private val notices: RebuildNotices,
    private val shown: MutableState<Boolean>,
) : FlowCollector<Status?> {
    override suspend fun emit(value: Status?) {
        // A null status shows as disconnected with an empty profile.
        tray.setState(value?.connected ?: false, value?.profile ?: "")
        val note = notices.next(value, System.currentTimeMillis()) ?: return
        // Сообщения только для скрытого окна не показываем, пока окно на экране.
        val show = if (!note.onlyHidden || !shown.value) note else null
        if (show != null) tray.notify(show.title, show.text)
    }
}
