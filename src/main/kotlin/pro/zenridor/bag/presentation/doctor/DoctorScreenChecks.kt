/*
 * Exposes one suspend entry point that passes its four MutableState holders and the tunnel
 * controller to run in the same order.
 */
package pro.zenridor.bag.presentation.doctor

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.DoctorReport
import pro.zenridor.bag.tunnel.ApiTunnelController

internal suspend fun doctorScreenChecks(
  checking: MutableState<Boolean>,
  error: MutableState<String>,
  note: MutableState<String>,
  tunnel: ApiTunnelController,
  report: MutableState<DoctorReport?>,
) {
  run(checking, error, note, tunnel, report)
}
