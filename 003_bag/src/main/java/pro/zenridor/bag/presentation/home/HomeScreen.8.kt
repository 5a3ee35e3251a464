package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp
import kotlin.Triple
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.FreePlan
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.prefs.UiPrefs
import pro.zenridor.bag.presentation.notices.NoticesStore
import pro.zenridor.bag.tunnel.ApiTunnelController

// Declared elsewhere in this file and used here:
// private fun StatusLine(ui: HomeUi, status: Status, vm: HomeViewModel, shaky: Boolean, traffic: Boolean)
// private fun ServerPicker(ui: HomeUi, status: Status, locked: Boolean, onChoose: () -> Unit, lastLabel: String, lastCountry: String)
// private fun gamePendingValue(gamePending: MutableState<Boolean?>): Boolean?
// fun setGamePendingValue(gamePending: MutableState<Boolean?>, b: Boolean)
// private fun setFreeActive(freeActive: MutableState<Boolean>, z: Boolean)
// private fun chipsAlphaValue(chipsAlpha: State<Float>): Float
// private fun homeUi(uiState: State<HomeUi>): HomeUi
@Composable
private fun HomeServerSection(
  status: Status,
  prefs: UiPrefs?,
  notices: NoticesStore?,
  onNotices: () -> Unit,
  locked: Boolean,
  onChoose: () -> Unit,
  uiState: State<HomeUi>,
) {
  notices?.let { NoticesCard(it, onNotices) }
  // Without prefs, the last label and country are empty strings.
  ServerPicker(
    ui = homeUi(uiState),
    status = status,
    locked = locked,
    onChoose = onChoose,
    lastLabel = prefs?.lastServerLabel.orEmpty(),
    lastCountry = prefs?.lastServerCountry.orEmpty(),
  )
}

@Composable
private fun HomeStatusBox(
  roomy: Boolean,
  status: Status,
  vm: HomeViewModel,
  shaky: Boolean,
  part: Int,
  uiState: State<HomeUi>,
  rinfo: Triple<Boolean, Boolean, Boolean>,
) {
  // Only a roomy layout reserves at least 100dp; otherwise the box wraps the status line.
  Box(
    if (roomy) Modifier.heightIn(min = 100.dp) else Modifier,
    contentAlignment = Alignment.TopCenter,
  ) {
    // Traffic is shown only on the first part.
    StatusLine(homeUi(uiState), status, vm, shaky = shaky, traffic = part == 0)
  }
}

/**
 * The state is read in the layer scope, so an alpha change updates the layer without recomposing
 * the chips.
 */
private fun GraphicsLayerScope.applyChipsAlpha(chipsAlpha: State<Float>) {
  alpha = chipsAlphaValue(chipsAlpha)
}

private fun freeActiveChanged(freeActive: MutableState<Boolean>, enabled: Boolean) {
  setFreeActive(freeActive, enabled)
}

/** Flips the pending game state (or the current one if nothing is pending) and applies it. */
private fun gameToggle(
  gamePending: MutableState<Boolean?>,
  gameOn: Boolean,
  scope: CoroutineScope,
  api: ApiTunnelController,
) {
  val pending = gamePendingValue(gamePending)
  // A pending value wins over gameOn, so a second tap before the first call finishes flips the
  // pending target rather than the stale state: pending=true gives next=false; pending=null with
  // gameOn=false gives next=true.
  val next = if (pending != null) !pending else !gameOn
  // Pending is stored before the coroutine starts, so it already holds the new target when the
  // next tap reads it.
  setGamePendingValue(gamePending, next)
  // The same pending state is handed to onGame along with the target, so onGame can update or
  // clear it when the call ends.
  scope.launch { api.onGame(next, gamePending) }
}

private fun freePlanCardPlan(plan: MutableState<FreePlan?>): FreePlan? = plan.value

private fun setFreePlanCardPlan(plan: MutableState<FreePlan?>, value: FreePlan?) {
  plan.value = value
}

private fun freePlanCardBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun setFreePlanCardBusy(busy: MutableState<Boolean>, z: Boolean) {
  busy.value = z
}

private fun freePlanCardError(error: MutableState<String?>): String? = error.value

private fun setFreePlanCardError(error: MutableState<String?>, s: String?) {
  error.value = s
}

private fun crashNoticeEpoch(epoch: State<Int>): Int = epoch.value

private fun crashNoticeDone(done: MutableState<Boolean>): Boolean = done.value

private fun setCrashNoticeDone(done: MutableState<Boolean>, z: Boolean) {
  done.value = z
}

private fun crashNoticeBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun setCrashNoticeBusy(busy: MutableState<Boolean>, z: Boolean) {
  busy.value = z
}
