/*
 * Shows log lines fetched through the tunnel's API, refreshed every three seconds while the screen
 * is composed. A polling effect writes the latest lines and error text into remembered state and
 * passes each successful fetch to onLines. The layout below redraws from that state.
 */
package pro.zenridor.bag.presentation.logs

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.BagSpacing
import pro.zenridor.bag.design.BagTypography
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.tunnel.ApiTunnelController

@Composable
fun LogsScreen(tunnel: ApiTunnelController, onLines: (List<String>) -> Unit = {}) {
    var lines by remember { mutableStateOf<List<String>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, the loop starts once when the screen enters composition and is cancelled when
    // it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            // A failed fetch keeps the previous lines on screen, and only a successful one clears
            // the error.
            runCatching { tunnel.api.logs(400).also { lines = it; onLines(it) }; error = null }
                .onFailure { error = it.message }
            // The delay sits outside runCatching, so cancellation during the wait ends the loop.
            delay(3000)
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = BagSpacing.page)) {
        error?.let { Text(it, color = BagColors.danger, style = BagTypography.hint) }
        // The placeholder appears only while no lines have arrived and no error is set.
        if (lines.isEmpty() && error == null) {
            Text(tr("Пока пусто"), modifier = Modifier.padding(16.dp), style = BagTypography.hint)
        }
        // Горизонтальный скролл списка.
        val hScroll = rememberScrollState()
        LazyColumn(
            Modifier.horizontalScroll(hScroll),
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            items(lines) { line -> LogLine(line) }
        }
    }
}
