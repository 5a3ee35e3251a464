/*
 * Connects the home screen's crash notice and free plan card to the tunnel controller. The retry,
 * dismiss and request handlers first write the caller's MutableState flags, then launch a suspend
 * call in the CoroutineScope they are given. Retry and request also pass that call lambdas that
 * write its results back into the same state. The caller owns the scope and the state holders, and
 * these functions only write to them. The limit row shows how much free traffic is left against
 * the plan limit. Where payment links are allowed, it also shows a pill that launches free-plan
 * activation.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.zenridor.bag.data.api.FreePlan
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.design.components.bagClickable
import pro.zenridor.bag.domain.formatBytes
import pro.zenridor.bag.domain.formatBytesLeft
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.payLinksAllowed
import pro.zenridor.bag.tunnel.ApiTunnelController

// Click handlers of the crash notice and the free plan card, and the limit row
// shown inside the free plan card.

/** Remaining free traffic and, where payment links are allowed, the unlimited-plan pill. */
@Composable
private fun FlowRowScope.freePlanLimitItems(
    left: Long,
    p: FreePlan,
    scope: CoroutineScope,
    tunnel: ApiTunnelController,
) {
    // The text turns to the warning color below a tenth of the limit, using integer division. For
    // example, a limit of 1005 bytes gives a threshold of 100, so 99 bytes left warns and 100 does
    // not.
    Text(
        trf("Бесплатно: осталось {left} из {limit}", "left" to formatBytesLeft(left), "limit" to formatBytes(p.limitBytes)),
        style = BagTypography.hint.copy(fontSize = 13.sp),
        color = if (left < p.limitBytes / 10) BagColors.warn else BagColors.hint,
        textAlign = TextAlign.Center,
    )
    if (payLinksAllowed) {
        // «Без лимита» is only offered where payment links are allowed.
        val pill = RoundedCornerShape(999.dp)
        // The modifiers apply clip first, then border and click, so the ripple and the border both
        // follow the pill shape. Clicking runs activateFreePlan in the caller's scope without
        // waiting for it.
        Text(tr("Без лимита"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = BagColors.brand,
            modifier = Modifier.clip(pill)
                .border(1.dp, BagColors.brand.copy(alpha = 0.45f), pill)
                .bagClickable(
                    onClick = { scope.launch { activateFreePlan(tunnel) } },
                    shape = pill,
                    rippleColor = BagColors.brand,
                    ripple = true,
                )
                .padding(horizontal = 12.dp, vertical = 5.dp))
    }
}

private fun onCrashNoticeRetry(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    tunnel: ApiTunnelController,
    uiCrash: String?,
    device: DevicePermissions,
    done: MutableState<Boolean>,
) {
    // Busy is raised before the coroutine starts, so the UI reacts on the same frame. After that,
    // only the busy callback passed to retryUiCrash can lower it.
    busy.value = true
    scope.launch { retryUiCrash(tunnel, uiCrash, device, { done.value = it }, { busy.value = it }) }
}

/**
 * Dismissing clears the stored crash and hides the notice at once. The tunnel reset runs in the
 * background, and nothing waits for it.
 */
private fun onCrashNoticeDismiss(device: DevicePermissions, scope: CoroutineScope, done: MutableState<Boolean>, tunnel: ApiTunnelController) {
    device.clearUiCrash()
    done.value = true
    scope.launch { resetTunnel(tunnel) }
}

/**
 * Discards its argument and returns Unit.
 */
private fun ignoreFreePlanActive(active: Boolean) = Unit

private fun onFreePlanRequest(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    tunnel: ApiTunnelController,
    plan: MutableState<FreePlan?>,
) {
    busy.value = true
    // Any earlier error is cleared before the new request, so an old message does not show while
    // the new request is busy.
    error.value = null
    scope.launch { requestFreePlan(tunnel, { plan.value = it }, { error.value = it }, { busy.value = it }) }
}
