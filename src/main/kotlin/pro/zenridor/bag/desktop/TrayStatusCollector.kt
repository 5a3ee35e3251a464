package pro.zenridor.bag.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import pro.zenridor.bag.data.api.Status

/**
 * Сборщик статуса: обновляет состояние трея и показывает системное уведомление;
 * уведомления с onlyHidden показываются только когда окно скрыто.
 */
internal class TrayStatusCollector(
    private val tray: DesktopTray,
    private val notices: RebuildNotices,
    private val shown: MutableState<Boolean>,
) : FlowCollector<Status?> {
    override suspend fun emit(value: Status?) {
        // A null status shows as disconnected with an empty profile name.
        tray.setState(value?.connected == true, value?.profile.orEmpty())
        // Null from next means nothing to announce; the timestamp is passed in so notices can
        // decide by elapsed time.
        notices.next(value, System.currentTimeMillis())?.let { notice ->
            if (!notice.onlyHidden || !shown.value) tray.notify(notice.title, notice.text)
        }
    }
}
