package pro.zenridor.bag.presentation.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.data.api.FreePlan
import pro.zenridor.bag.design.BagLayout
import pro.zenridor.bag.design.LocalBagLayout
import pro.zenridor.bag.design.splash.BackdropFade
import pro.zenridor.bag.design.splash.fadingVerticalScroll
import pro.zenridor.bag.domain.TunnelState
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.NoPermissions
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.notices.NoticesStore
import pro.zenridor.bag.tunnel.ApiTunnelController

private const val GRAPH_FLOOR = 32_000f
private var lastFreePlan: FreePlan? = null

private const val SLOW_HINT_S = 8
private const val SLOW_RESERVE_S = 18
private const val GRAPH_N = 30

@Composable
fun HomeScreen(
    vm: HomeViewModel,
    matrix: Boolean,
    tunnel: ApiTunnelController? = null,
    onToggle: () -> Unit,
    onChooseServer: () -> Unit,
    device: DevicePermissions? = NoPermissions,
    onDevices: (() -> Unit)? = {},
    notices: NoticesStore? = null,
    onNotices: (() -> Unit)? = {},
    prefs: UiPrefs? = null,
    onOwn: ((Int) -> Unit)? = {},
) {
    val ui by vm.ui.collectAsState()
    val st = ui.state
    // Remember the connected server.
    val connected = st as? TunnelState.Connected
    // Keyed on the server label, so this runs once per newly connected server. It is a no-op when
    // not connected. It is placed before the early return below, so it runs even while status is
    // null.
    LaunchedEffect(connected?.server?.label) {
        (st as? TunnelState.Connected)?.server?.let {
            prefs?.rememberLastServer(shownName(it, ui), it.countryCode)
        }
    }
    // Nothing is drawn until a status exists.
    val s = ui.status ?: return
    val busy = ui.busy || st.isBusy
    // Connecting: busy, not up yet and not tearing down.
    val connecting = busy && !st.isUp && !ui.disconnecting
    Box(Modifier.fillMaxSize()) {
        // Matrix shown only while connecting; the fade softens its exit.
        if (matrix) {
            // Drawn first in the Box, so it stays behind the panes.
            AnimatedVisibility(connecting, enter = fadeIn(), exit = fadeOut(tween(700))) {
                MatrixRain(Modifier.fillMaxSize())
            }
        }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Landscape and short, e.g. 800x400 dp: 800 > 520 and 400 < 500, so the two panes go
            // side by side.
            val wide = maxWidth > maxHeight * 1.3f && maxHeight < 500.dp
            // Captured here because the inner BoxWithConstraints in each pane shadows maxHeight
            // with the pane's own height.
            val screenH = maxHeight
            val bottom: @Composable () -> Unit = {
                SponsoredBottom(notices, tunnel, s, busy, onChooseServer, prefs, onNotices, vm, onOwn, ui)
            }
            val pane: @Composable (Modifier, Int, Boolean) -> Unit = { m, c, flip ->
                BoxWithConstraints(m.clipToBounds()) {
                    SponsoredPane(flip, screenH, c, tunnel, device, s, st, busy, onToggle,
                        connecting, bottom, ui, vm, prefs, onDevices)
                }
            }
            // Desktop windows start scrolling below 480 dp of height, other layouts below 800 dp.
            // The wide layout never scrolls.
            val desk = LocalBagLayout.current == BagLayout.Desktop
            // Scroll when the window is short or text is scaled up.
            val scroll = !wide &&
                (maxHeight < (if (desk) 480.dp else 800.dp) || LocalDensity.current.fontScale > 1f)
            if (wide) {
                Row(Modifier.fillMaxSize().padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 12.dp)) {
                    // The wide layout passes 1 and 2 to its two panes; the single-column layouts
                    // pass 0.
                    pane(Modifier.weight(1f).fillMaxHeight(), 1, false)
                    Spacer(Modifier.width(20.dp))
                    pane(Modifier.weight(1f).fillMaxHeight(), 2, false)
                }
            } else if (scroll) {
                Box(Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .fadingVerticalScroll()
                            .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 36.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // No weight here, since a scrolling column has no fixed height to share.
                        // Flip is true only in this layout.
                        pane(Modifier.fillMaxWidth(), 0, true)
                        bottom()
                    }
                    // Drawn after the Column, so the fade sits over the scrolled content.
                    BackdropFade(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(40.dp))
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Weight lets the pane take the leftover height, which pins bottom() to the
                    // bottom edge.
                    pane(Modifier.weight(1f).fillMaxWidth(), 0, false)
                    bottom()
                }
            }
        }
    }
}
