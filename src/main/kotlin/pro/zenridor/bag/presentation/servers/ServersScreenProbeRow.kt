/*
 * Draws the trailing part of a country group's header: dots while probing, otherwise a latency
 * value, followed by a chevron showing whether the group is open. groupBadgeContent wraps a new
 * row object in a composable lambda; reading probing.value during composition makes the row
 * recompose when that shared state changes.
 */
package pro.zenridor.bag.presentation.servers

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.LatencyText
import pro.zenridor.bag.design.components.ProbingDots
import pro.zenridor.bag.domain.CountryGroup

/**
 * Plain holder of the inputs; each run of the lambda builds a new one.
 */
private class ServersScreenProbeRow(
    private val group: CountryGroup,
    private val isOpen: Boolean,
    private val probing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With bestMs null, latencies 0 and 0 pass 0, latencies 0 and 120 pass null, and an
            // empty server list passes 0.
            if (probing.value) {
                ProbingDots()
            } else {
                // Without a best latency, show 0 only when every server reports 0 ms
                LatencyText(group.bestMs ?: if (group.servers.all { it.latencyMs == 0 }) 0 else null)
            }
            Spacer(Modifier.width(6.dp))
            BagIcon(
                if (isOpen) BagIcons.ChevronUp else BagIcons.ChevronDown,
                20.dp,
                BagColors.hint,
            )
        }
    }
}

/** Trailing part of an expandable group's header. */
internal fun groupBadgeContent(group: CountryGroup, isOpen: Boolean, probing: MutableState<Boolean>): @Composable () -> Unit =
    { ServersScreenProbeRow(group, isOpen, probing)() }
