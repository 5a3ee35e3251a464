/*
 * Lays out the home screen for the current window, either as two side-by-side halves or as one
 * centred column. HomeAdaptive wraps the bottom panel and the central content in composable
 * lambdas, then calls the content once or twice with a part index. The bottom lambda goes to
 * HomeBoxContent in every case, and the narrow layout also places it below the content.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.domain.TunnelState
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.notices.NoticesStore
import pro.zenridor.bag.tunnel.ApiTunnelController

// Адаптивная раскладка: широкое окно с низкой высотой — две колонки бок о бок,
// иначе — вертикальный стэк.
@Composable private fun BoxWithConstraintsScope.HomeAdaptive(
  notices: NoticesStore,
  status: Status, busy: Boolean, onChooseServer: () -> Unit,
  prefs: UiPrefs, onNotices: () -> Unit,
  uiState: State<HomeUiState>,
  tunnel: ApiTunnelController, device: DevicePermissions, st: TunnelState,
  onToggle: () -> Unit, vm: HomeViewModel, connecting: Boolean, onDevices: () -> Unit) {
  // «Широко, но невысоко».
  val wide = maxWidth > maxHeight && maxHeight < 500.dp
  // Wrapping the call in a lambda lets both branches share one set of captured arguments.
  val bottom = @Composable { HomeBottom(notices, status, busy, onChooseServer, prefs, onNotices, uiState) }
  // Центральная часть экрана; part: 0 — одна колонка, 1 и 2 — левая и правая половины.
  val main = @Composable { mod: Modifier, part: Int -> BoxWithConstraints(mod) {
    // Each call gets its own BoxWithConstraints, so the content sees its own slot's size rather
    // than the whole window's.
    HomeBoxContent(part, tunnel, device, status, st, busy, onToggle, bottom, uiState, vm, connecting, prefs, onDevices)
  } }
  // For example, 800×400 dp is wide, 400×800 dp is not, and 900×600 dp is not because the height
  // is 500 dp or more.
  if (wide) {
    Row(Modifier.fillMaxSize().padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 12.dp)) {
      // Equal weights split the width left after the 20 dp spacer evenly between parts 1 and 2.
      main(Modifier.weight(1f).fillMaxHeight(), 1)
      Spacer(Modifier.width(20.dp))
      main(Modifier.weight(1f).fillMaxHeight(), 2)
    }
  } else {
    Column(Modifier.fillMaxSize().padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 20.dp),
      horizontalAlignment = Alignment.CenterHorizontally) {
      // The weight makes the content take the height left over after bottom is measured.
      main(Modifier.weight(1f).fillMaxWidth(), 0)
      bottom()
    }
  }
}
