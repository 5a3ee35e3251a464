package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pro.zenridor.bag.design.components.BagNotice
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.presentation.notices.NoticeUi
import pro.zenridor.bag.presentation.notices.NoticesStore

/**
 * Карточка уведомлений на главной: первое непрочитанное активное уведомление, которое ещё не
 * убрали с главной. «Все уведомления» открывает экран уведомлений, «Скрыть» убирает его с главной
 * и помечает прочитанным.
 */
@Composable
internal fun NoticesCard(store: NoticesStore, onNotices: () -> Unit) {
    val items by store.items.collectAsState()
    val hidden by store.homeShown.collectAsState()
    val cur = items.firstOrNull { !it.seen && !it.dismissed && it.id !in hidden } ?: return
    val scope = rememberCoroutineScope()
    val ui = NoticeUi.of(cur)
    Spacer(Modifier.height(12.dp))
    BagNotice(
        text = ui.text,
        color = ui.tint,
        icon = ui.icon,
        action = tr("Все уведомления"),
        onAction = { store.hideFromHome(cur.id); onNotices() },
        title = ui.title,
        dismiss = tr("Скрыть"),
        onDismiss = { store.hideFromHome(cur.id); scope.launch { markNoticeSeen(store, cur) } },
    )
}
