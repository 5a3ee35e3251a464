package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.domain.formatSpeed

@Composable
private fun RowScope.SpeedCardCell(icon: BagIcons, color: Color, label: String, bps: Double) {
    // Cells share the row width equally, each capped at 118dp.
    Column(
        modifier = Modifier.weight(1f).widthIn(max = 118.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BagIcon(icon, 15.dp, color)
            Spacer(Modifier.width(5.dp))
            Text(
                label,
                color = color,
                fontWeight = FontWeight.Medium,
                fontSize = 13.5.sp,
            )
        }
        Spacer(Modifier.height(2.dp))
        // Tabular figures give every digit the same width, so the text keeps its width as the
        // speed updates.
        Text(
            formatSpeed(bps),
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = TextStyle(fontFeatureSettings = "tnum"),
        )
    }
}

// x of the i-th of n points, right-aligned to w and shifted by off
private fun graphX(w: Float, n: Int, step: Float, off: Float, i: Int): Float =
    (w - (n - 1 - i) * step) + off

// y of a value scaled against top, with a 2dp bottom inset and 5dp headroom
private fun DrawScope.graphY(h: Float, top: State<Float>, v: Float): Float {
    val ins = 2.dp.toPx()
    val topPad = 5.dp.toPx()
    // Values above top clamp to 1 so the line stays inside the graph. With top at zero, a positive
    // v also clamps to 1, but 0/0 gives NaN, which coerceIn returns unchanged.
    val frac = (v / top.value).coerceIn(0f, 1f)
    // Only top minus topPad of the height is used, so a full-scale value sits topPad minus ins
    // from the top. With h=100px at density 1, frac 0 gives y=98 and frac 1 gives y=3.
    return (h - ins) - frac * (h - topPad)
}
