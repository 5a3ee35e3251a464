package pro.zenridor.bag.presentation.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import pro.zenridor.bag.domain.BagServer
import pro.zenridor.bag.domain.ServerSelection

// Counts seconds while connecting, stopping at 18.
@Composable
private fun connectingSeconds(): Int {
    var s by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so it runs once per entry into composition, and leaving composition resets
    // the count.
    LaunchedEffect(Unit) { while (s < 18) { delay(1_000); s = s + 1 } }
    return s
}

/**
 * An explicitly picked server shows its label; otherwise a non-own server with a country shows the
 * country.
 */
private fun shownName(s: BagServer, ui: HomeUi) =
    when (ui.selection) {
        is ServerSelection.Server -> s.label
        else -> if (!s.own && s.country.isNotEmpty()) s.country else s.label
    }
