package pro.zenridor.bag.presentation.settings

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.Status
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.tunnel.ApiTunnelController

// These rows of the settings screen cover connection telemetry and the disclosure row
// that explains how the tunnel works. They rely on these members, declared elsewhere
// in this file:
//   private fun currentStatus(statusState: State<Status?>): Status?
//   private fun telemetryLeading(grey: Long)
//   private fun telemetryTrailing(on: Boolean, scope: CoroutineScope, tunnel: ApiTunnelController, errorState: MutableState<String?>)
@Composable
private fun telemetryRow(
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
    statusState: State<Status?>,
    grey: Long,
    errorState: MutableState<String?>
) {
    val status = currentStatus(statusState)
    // A missing status or telemetry flag counts as off, so the row shows telemetry as disabled
    // until a status arrives.
    val on = status?.telemetry == true
    // The click handler is remembered with on as a key, so it is rebuilt whenever telemetry flips
    // and toggleTelemetry always receives the current state, not the one from first composition.
    BagRow(
        title = tr("Статистика качества связи"),
        subtitle = null,
        leading = { telemetryLeading(grey) },
        trailing = { telemetryTrailing(on, scope, tunnel, errorState) },
        onClick = remember(
            scope,
            tunnel,
            on
        ) { { scope.launch { toggleTelemetry(tunnel, on, errorState) } } }
    )
}

/**
 * This row holds no state; its click is handled by the caller.
 */
@Composable
private fun disclosureRow(
    onDisclosure: () -> Unit,
    grey: Long
) {
    BagRow(
        title = tr("Как работает туннель"),
        subtitle = null,
        leading = { BagPlate(BagIcons.Shield, grey) },
        trailing = { Icon(BagIcons.ArrowForward, contentDescription = null) },
        onClick = onDisclosure
    )
}
