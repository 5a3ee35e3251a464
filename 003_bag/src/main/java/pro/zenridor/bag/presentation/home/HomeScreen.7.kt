/*
 * Opens the cabinet's tariffs link in the platform browser and draws one traffic cell with a live
 * rate and a running byte total. openCabinet asks BagApi for a link, keeps it only if it is https,
 * and hands it to openUrl. TrafficCell greys out when the rate is not positive.
 */
package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.domain.formatBytes
import pro.zenridor.bag.domain.formatSpeed
import pro.zenridor.bag.platform.openUrl

// Opens the tariffs page of the cabinet; any failure or a non-https link falls back to the pricing page.
suspend fun openCabinet(api: BagApi) {
    val c = runCatching { api.cabinetLink("tariffs") }.getOrNull()
    val url = c?.url?.takeIf { it.startsWith("https://") } ?: "https://provider.example/pricing"
    openUrl(url)
}

@Composable
private fun TrafficCell(icon: BagIcons, c: Color, rate: Double, tot: Long) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A rate of zero or less, such as 0.0 when idle, uses the hint tint and shows a dash
        // instead of a speed.
        BagIcon(icon, size = 16.dp, tint = if (rate > 0) c else BagColors.Hint)
        Spacer(Modifier.width(5.dp))
        // The fixed width and tabular digits keep the numbers from shifting as they change.
        Column(Modifier.width(82.dp)) {
            Text(
                if (rate > 0) formatSpeed(rate) else "—",
                color = if (rate > 0) c else BagColors.Hint,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = TextStyle(fontFeatureSettings = "tnum")
            )
            // The total is shown even when the rate is zero.
            Text(formatBytes(tot), color = BagColors.Hint, fontSize = 10.5.sp, maxLines = 1, style = TextStyle(fontFeatureSettings = "tnum"))
        }
    }
}
