package pro.zenridor.bag.presentation.notices

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.data.api.Notice
import pro.zenridor.bag.platform.systemNotify
import pro.zenridor.bag.prefs.UiPrefs

/** Полученные с сервера уведомления + отметка «прочитано».
 *  Единый источник для значка и списка. */
class NoticesStore(private val api: BagApi, private val prefs: UiPrefs? = null) {
    private val _items = MutableStateFlow<List<Notice>>(emptyList())
    val items: StateFlow<List<Notice>> = _items
    // локально уже показанные — чтобы не дублировать при опросе
    private val notified = mutableSetOf<String>()

    suspend fun refresh(desktop: Boolean) {
        // On failure the previous list stays as it was, and no notifications are shown.
        runCatching { api.notices() }.onSuccess { list ->
            _items.value = list
            // The in-memory set stops repeats within this process. The prefs check also stops
            // repeats across restarts. A notice's id is recorded even when prefs refuse it.
            if (desktop) list.forEach { n ->
                if (!n.seen && notified.add(n.id)) {
                    // системное уведомление — только если prefs отметили его впервые (или prefs нет)
                    if (prefs == null || prefs.markNotified(n.id)) systemNotify(n.title, n.text)
                }
            }
        }
    }

    /** Оповещение показано на главной — больше не держим его там. */
    private val _homeShown = MutableStateFlow<Set<String>>(prefs?.homeShown ?: emptySet())
    val homeShown: StateFlow<Set<String>> = _homeShown
    fun hideFromHome(id: String) { _homeShown.value = _homeShown.value + id; prefs?.markHomeShown(id) }

    /**
     * Dismissed notices do not count toward the badge, even when they are unseen.
     */
    val unread get() = _items.value.count { !it.seen && !it.dismissed }

    /** Скрыть уведомления (на сервере): помечаются прочитанными и пропадут из списка.
     *  `undo` — вернуть в ленту. Пусто = все непроскрытые. */
    suspend fun dismiss(ids: List<String> = emptyList(), undo: Boolean = false) {
        // An empty ids list means every notice that is not yet dismissed.
        val target = ids.ifEmpty { _items.value.filter { !it.dismissed }.map { it.id } }
        // The local state changes before the server call, so the UI updates at once. A server
        // failure is ignored, and the next refresh overwrites the list.
        _items.value = _items.value.map { if (target.contains(it.id)) it.copy(seen = true, dismissed = !undo) else it }
        runCatching { api.dismissNotices(target, undo) }
    }

    /** Убрать скрытые уведомления с сервера + из локального списка. */
    suspend fun clearDismissed() {
        _items.value = _items.value.filter { !it.dismissed }
        runCatching { api.clearDismissedNotices() }
    }

    suspend fun markSeen(ids: List<String> = emptyList()) {
        runCatching { api.markNoticesSeen(ids) }
        // An empty ids list marks everything as seen. This is applied even when the server call
        // fails.
        _items.value = _items.value.map { if (ids.isEmpty() || ids.contains(it.id)) it.copy(seen = true) else it }
    }
}
