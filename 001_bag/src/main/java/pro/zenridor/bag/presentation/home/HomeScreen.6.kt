package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagCard
import pro.zenridor.bag.design.components.BagIcons

// Lays out the upload and download figures over a speed graph inside a card.
@Composable
private fun TrafficRow(up: Double, down: Double, upTotal: Long, downTotal: Long) {
    BagCard(padding = 12.dp) { Box(contentAlignment = Alignment.TopStart) {
        // Drawn first so it sits behind the figures. matchParentSize fills the Box without
        // affecting its size, which the row below sets. Only the download speed feeds the graph.
        SpeedGraph(down, Modifier.matchParentSize().padding(top = 10.dp).alpha(0.55f))
        Row(Modifier.alpha(0.95f).padding(horizontal = 18.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            trafficRowCell(BagIcons.ArrowUp, BagColors.blue, up, upTotal)
            Spacer(Modifier.width(20.dp))
            trafficRowCell(BagIcons.ArrowDown, BagColors.brand, down, downTotal)
        }
    } }
}
