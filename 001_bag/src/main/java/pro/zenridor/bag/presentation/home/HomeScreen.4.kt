package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.theme.BagType
import pro.zenridor.bag.design.theme.TextDim
import pro.zenridor.bag.domain.elapsedText
import pro.zenridor.bag.domain.formatSpeed
import pro.zenridor.bag.domain.nowEpochMillis
import pro.zenridor.bag.domain.parseIsoMillis
import pro.zenridor.bag.l10n.trf
import pro.zenridor.bag.presentation.awaitOnScreen

@Composable
private fun SessionTimer(
    sinceIso: String,
    style: TextStyle,
    bare: Boolean = false,
    oneLine: Boolean = false,
) {
    // Re-parsed only when sinceIso changes. A string that fails to parse gives null, and then
    // nothing is drawn.
    val since = remember(sinceIso) { parseIsoMillis(sinceIso) }
    val now = remember { androidx.compose.runtime.mutableLongStateOf(nowEpochMillis()) }
    // Ticks once a second while the screen is visible.
    LaunchedEffect(Unit) {
        while (true) {
            awaitOnScreen()
            delay(1000)
            now.value = nowEpochMillis()
        }
    }
    if (since != null) {
        val text =
            if (bare) {
                elapsedText(now.value - since)
            } else {
                trf("в сети {time}", "time" to elapsedText(now.value - since))
            }
        // Tabular figures keep every digit the same width, so the text does not shift as it
        // changes each second. It is always limited to one line. With oneLine it is not wrapped
        // either.
        Text(
            text,
            style = style.copy(fontFeatureSettings = "tnum"),
            softWrap = !oneLine, maxLines = 1,
        )
    }
}

/** Speed card with download/upload rates and an optional session timer. */
@Composable
private fun SpeedCard(
    up0: Double,
    down0: Double,
    graph: Boolean = true,
    sinceIso: String? = null,
) {
    // SpeedPreview values override the live ones.
    val dlFinal = SpeedPreview.down ?: down0
    // Each direction falls back on its own, so one preview value can be mixed with one live value.
    val upFinal = SpeedPreview.up ?: up0
    BagCard(Modifier.fillMaxWidth(), padding = 26.dp) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // Download
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.ArrowDownward, null, tint = TextDim, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(10.dp))
                Text(formatSpeed(dlFinal), style = BagType.headline.copy(fontFeatureSettings = "tnum"))
            }
            // Takes up the remaining width, pushing upload to the right edge.
            Spacer(Modifier.weight(1f))
            // Upload
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.ArrowUpward, null, tint = TextDim, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(10.dp))
                Text(formatSpeed(upFinal), style = BagType.headline.copy(fontFeatureSettings = "tnum"))
            }
        }
        // The timer appears only when both hold. It is shown bare, without the "в сети" prefix.
        if (graph && sinceIso != null) {
            Spacer(Modifier.height(4.dp))
            SessionTimer(sinceIso, style = BagType.labelSmall.copy(color = TextDim), bare = true, oneLine = true)
        }
    }
}
