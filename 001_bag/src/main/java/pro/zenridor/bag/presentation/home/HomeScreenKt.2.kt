package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.notices.NoticesStore
import pro.zenridor.bag.tunnel.ApiTunnelController

// Notices card and own-server block, shown only when their sources exist, followed by the
// server picker with the last remembered server.
@Composable
private fun SideCards(
    notices: NoticesStore?,
    tunnel: ApiTunnelController?,
    status: Status,
    busy: Boolean,
    onChooseServer: () -> Unit,
    prefs: UiPrefs?,
    onNotices: () -> Unit,
    vm: HomeViewModel,
    onOwn: (String) -> Unit,
    uiState: State<HomeUi>,
) {
    notices?.let { NoticesCard(it, onNotices) }
    tunnel?.let { OwnServersBlock(it, vm, busy, onOwn) }
    ServerPicker(
        uiState.value,
        status,
        busy,
        onChooseServer,
        prefs?.lastServerLabel ?: "",
        prefs?.lastServerCountry ?: "",
    )
}

// Status line box; on roomy layouts it keeps a minimum height.
@Composable
private fun StatusBox(
    roomy: Boolean,
    cardFits: Boolean,
    status: Status,
    vm: HomeViewModel,
    shaky: Boolean,
    part: Int,
    uiState: State<HomeUi>,
) {
    // The minimum is 40dp when the card fits and 64dp otherwise.
    Box(
        if (roomy) Modifier.heightIn(min = if (cardFits) 40.dp else 64.dp) else Modifier,
        contentAlignment = Alignment.TopCenter,
    ) {
        StatusLine(uiState.value, status, vm, shaky, part == 0 && !cardFits)
    }
}

// Flips the pending game mode (or the current one if nothing is pending) and applies it
// in the home scope.
private fun toggleGame(
    gameOn: Boolean,
    homeScope: CoroutineScope,
    gamePending: MutableState<Boolean?>,
    tunnel: ApiTunnelController,
) {
    // Flips the pending value when one exists, so a second tap before the first result arrives
    // undoes the first request rather than repeating it. With gameOn false, one tap requests true
    // and a quick second tap requests false.
    val next = !(gamePending.value ?: gameOn)
    // Set before launching so the requested mode shows at once.
    gamePending.value = next
    // A null result leaves the requested value pending; a non-null mode replaces it.
    homeScope.launch { tunnel.onGame(next)?.let { mode -> gamePending.value = mode } }
}
