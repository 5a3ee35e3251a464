package pro.zenridor.bag.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import pro.zenridor.bag.data.api.Status

/**
 * [FlowCollector] for the tunnel status: drives the tray glyph
 * ([macTray] connected/disconnected) and posts rebuild notifications; a
 * notice meant only for a hidden window is skipped while the window is shown.
 */
internal class StatusCollector(
    private val macTray: MacTray,
    private val notices: RebuildNotices,
    private val shown: MutableState<Boolean>,
) : FlowCollector<Status?> {
    override suspend fun emit(value: Status?) {
        // A missing status counts as disconnected.
        macTray.setConnected(value?.connected == true)
        // The current wall-clock time is passed alongside the status, so RebuildNotices decides
        // from both whether a notice is due.
        notices.next(value, System.currentTimeMillis())?.takeIf {
            // A notice flagged onlyHidden is posted only while the window is not shown; any other
            // notice is always posted.
            !it.onlyHidden || !shown.value
        }?.also { macTray.notify(it.title, it.text) }
    }
}
