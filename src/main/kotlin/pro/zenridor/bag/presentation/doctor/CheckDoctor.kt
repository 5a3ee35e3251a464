/*
 * Starts a doctor check by passing the busy flag, error and note text, tunnel and report holders,
 * unchanged and in the same order, to run.
 */
package pro.zenridor.bag.presentation.doctor

import androidx.compose.runtime.MutableState

import pro.zenridor.bag.data.api.DoctorReport
import pro.zenridor.bag.tunnel.ApiTunnelController

internal suspend fun checkDoctor(
    checking: MutableState<Boolean>,
    error: MutableState<String>,
    note: MutableState<String>,
    tunnel: ApiTunnelController,
    report: MutableState<DoctorReport?>
) = run(checking, error, note, tunnel, report)
