package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.l10n.tr

// Content column of the speed card: up/down cells, session timer and the graph.
@Composable
private fun SpeedCardContent(graph: Boolean, down0: Double, down: Double, up: Double, sinceIso: String?) {
    Column(
        Modifier.padding(start = 18.dp, end = 18.dp, top = 12.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Speed row: download, upload and session state.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Download comes first, then upload. Each cell gets only its own rate plus its own
            // icon and colour.
            SpeedCardCell(
                icon = BagIcons.ArrowDown, c = BagColors.brand,
                label = tr("Загрузка"), rate = down,
            )
            SpeedCardCell(
                icon = BagIcons.ArrowUp, c = BagColors.teal,
                label = tr("Отдача"), rate = up,
            )
            // This gap sits before both branches, so the timer and the idle shield keep the same
            // 8dp distance from the upload cell.
            Spacer(Modifier.width(8.dp))
            // Session timer with a brand dot.
            if (sinceIso != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(6.dp).clip(CircleShape).background(BagColors.brand))
                    Spacer(Modifier.width(6.dp))
                    SessionTimer(
                        sinceIso, style = TextStyle(
                            color = BagColors.text, fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                        bare = true, oneLine = true,
                    )
                }
            } else {
                // Shown instead of the timer while idle.
                BagIcon(BagIcons.Shield, 24.dp, BagColors.brand, true)
            }
        }
        // The 6dp spacer sits inside this branch, so with the graph off the card ends right after
        // the speed row, above its 10dp bottom padding.
        if (graph) {
            Spacer(Modifier.height(6.dp))
            // down0 reaches only the graph and the download cell shows down, so the two values can
            // differ. When graph is false, down0 is never read.
            SpeedGraph(down0 = down0, modifier = Modifier.fillMaxWidth().height(30.dp))
        }
    }
}
