/*
 * Draws the home screen from HomeViewModel's collected ui state, with an optional MatrixRain layer
 * behind a foreground column of notices, update banner, top bar, plan bar and a ChasmLayout. The
 * tunnel state in that ui state decides when the last server is remembered, whether child cards
 * get the busy flag, and when the rain shows. Auth.user and the ui expiry flags choose between
 * server groups and a no-servers card, and whether an expired countdown shows.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.data.api.FreePlan
import pro.zenridor.bag.domain.TunnelState
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.NoPermissions
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.notices.NoticesStore
import pro.zenridor.bag.tunnel.ApiTunnelController

private var lastFreePlan: FreePlan? = null

@Composable
fun HomeScreen(
    vm: HomeViewModel,
    matrix: Boolean,
    tunnel: ApiTunnelController? = null,
    onToggle: () -> Unit,
    onChooseServer: () -> Unit,
    device: DevicePermissions? = NoPermissions,
    onDevices: () -> Unit = {},
    notices: NoticesStore? = null,
    onNotices: () -> Unit = {},
    // Where the last connected server is remembered; null = not remembered.
    prefs: UiPrefs? = null,
) {
    // collectAsState recomposes the screen on every new ui emission.
    val ui by vm.ui.collectAsState()
    val st = ui.state
    // Last-server memory: only written while actually connected.
    val connected = st as? TunnelState.Connected
    val connectedLabel = connected?.server?.label
    // Keyed on the label, so the write reruns only when the connected server's label changes; on
    // disconnect the key becomes null and the effect runs but writes nothing.
    LaunchedEffect(connectedLabel) {
        connected?.server?.let { prefs?.rememberLastServer(it.label, it.countryCode) }
    }
    val status = ui.status ?: return // nothing is drawn until the status has loaded
    // Busy if either the view model flag or the tunnel state itself reports busy.
    val busy = ui.busy || st.isBusy()
    // Matrix animation only while connecting, not while disconnecting.
    val connecting = busy && !st.isUp() && !ui.disconnecting
    Box(Modifier.fillMaxSize()) {
        // Matrix effect behind the content: fades in while connecting, fades out over 700 ms.
        if (matrix) {
            // With matrix false nothing is composed here, whatever connecting is.
            androidx.compose.animation.AnimatedVisibility(
                visible = connecting,
                enter = androidx.compose.animation.fadeIn(),
                exit = androidx.compose.animation.fadeOut(androidx.compose.animation.core.tween(700)),
            ) { MatrixRain(Modifier.fillMaxSize()) }
        }
        // Foreground content, drawn over the matrix.
        BoxWithConstraints(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 20.dp)) {
            Spacer(Modifier.height(8.dp))
            NoticesRow(notices, onNotices)
            UpdateBanner(PlanVm)
            Spacer(Modifier.height(8.dp))
            TopBar(status, matrix = matrix, onDevices = onDevices)
            val user = Auth.user
            // A null user or null status gives false; any status other than "active" or "none"
            // counts as inactive.
            val inactive = user?.subscriptionStatus?.let { it != "active" && it != "none" } ?: false
            // A null expiresAt never marks the user expired on its own; only inactive or
            // Download.isExpired can.
            val expired = user != null && (inactive || user.expiresAt?.let { Download.isExpired(it) } == true)
            // The plan bar is hidden whenever StoreFlag.enabled is true.
            if (!StoreFlag.enabled) PlanMbBar(ui, busy, tunnel, onChooseServer)

            val list = @Composable {
                if (ui.expiredSubscription || ui.freeExpired) {
                    Box { Countdown(targetMs = null, expired = true, down = null, up = null, srt = null) }
                }
                // With StoreFlag.enabled true, ServerGroups is always drawn, even for an empty or
                // expired list.
                if ((ui.servers.isEmpty() || expired) && !StoreFlag.enabled) NoServersCard(Modifier.fillMaxWidth())
                else ServerGroups(ui, tunnel, busy, onChooseServer)
            }
            val listState = androidx.compose.foundation.lazy.rememberLazyListState()
            // derivedStateOf only signals when the boolean flips, not on every scroll index
            // change.
            val collapse = remember { androidx.compose.runtime.derivedStateOf { listState.firstVisibleItemIndex > 0 } }
            // Scrolls the list back to the top whenever one of these changes.
            val layoutKey = listOf(ui.expiredSubscription, ui.freeExpired, ui.listVersion, PlanVm.onboardDismissed, PlanVm.noticesDismissedOn, DownloadVm.pendingUpdateUrl)
            // listOf compares by value, so an equal rebuilt key does not restart the effect; the
            // check skips scrolling when already at the top.
            LaunchedEffect(layoutKey) { if (listState.firstVisibleItemIndex != 0 || listState.firstVisibleItemScrollOffset != 0) listState.scrollToItem(0) }
            val chasmSlop = 24 // dp
            // Keeps the BoxWithConstraints scope, because inside the down slot's Box this is a
            // different scope and maxWidth would not be reachable.
            val cl = this
            // The chevron size is 5.5% of the available width, e.g. 400 dp wide gives 22 dp.
            ChasmLayout(
                collapse = collapse.value,
                slop = chasmSlop,
                counts = true,
                main = @Composable { TimeIpBlock(ui, matrix, st) },
                slot = @Composable { Slot(availability(ui, expired)) { STier -> FreePlanCard(ui, busy, expired = STier is SlotTier.Expired, modifier = Modifier.fillMaxWidth()) } },
                list = @Composable { Box(Modifier.fillMaxSize()) { list() } },
                down = @Composable { Box(Modifier.align(Alignment.BottomCenter)) { ChevronHint(matrix, cl.maxWidth * 0.055f) } },
            )
        }
        }
    }
}
