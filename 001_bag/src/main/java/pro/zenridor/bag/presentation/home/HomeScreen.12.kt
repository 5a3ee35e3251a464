package pro.zenridor.bag.presentation.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.zenridor.bag.data.api.SpecialQuota
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagProgressBar
import pro.zenridor.bag.design.components.bagGlass
import pro.zenridor.bag.domain.dayMonthText
import pro.zenridor.bag.domain.formatBytes
import pro.zenridor.bag.domain.formatBytesLeft
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.l10n.trf

// Special-mode card: glass panel with icon and title, plus the data-limit
// usage bar when a limit is set.
@Composable
private fun SpecialModeCard(q: SpecialQuota?) {
    // A null quota counts as not exhausted, so the card still shows in the Warn tone, without the
    // limit bar.
    val out = q?.exhausted == true
    val tone = if (out) BagColors.Danger else BagColors.Warn
    val shape = RoundedCornerShape(22.dp)
    // This spacer is emitted into the caller's layout, above the card, not inside it.
    Spacer(Modifier.height(12.dp))
    Column(
        Modifier
            .fillMaxWidth()
            .bagGlass(shape, tint = tone)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(tone.copy(alpha = 0.16f))
                    .border(1.dp, tone.copy(alpha = 0.3f), CircleShape),
                contentAlignment = Alignment.Center,
            ) { BagIcon(BagIcons.Antenna, tint = tone, size = 19.dp) }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(tr("Особый режим"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = BagColors.Text)
                Text(
                    if (out) tr("Лимит на сегодня исчерпан") else tr("Интернет ограничен оператором"),
                    fontSize = 13.sp,
                    fontWeight = if (out) FontWeight.SemiBold else FontWeight.Normal,
                    color = tone,
                )
            }
        }
        if (out) {
            Spacer(Modifier.height(8.dp))
            Text(
                tr("Сайты и мессенджеры откроются, когда лимит обновится."),
                fontSize = 13.sp,
                lineHeight = 18.sp,
                color = BagColors.Hint,
            )
        }
        // The positive-limit check keeps the division below and the 10% threshold away from a zero
        // limit. With no positive limit, only the header is shown.
        if (q != null && q.limitBytes > 0) {
            // Floored at zero so the count never goes negative when usage exceeds the limit.
            val left = (q.limitBytes - q.usedBytes).coerceAtLeast(0)
            // The threshold uses integer division. For a 1000 MB limit, "low" starts below 100 MB
            // left, and it is always true once exhausted.
            val low = out || left < q.limitBytes / 10
            val resets = dayMonthText(q.resetsAt)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    if (out) {
                        // When exhausted, this shows the limit itself rather than usedBytes, which
                        // may be larger.
                        trf("Использовано {limit}", "limit" to formatBytes(q.limitBytes))
                    } else {
                        trf(
                            "Осталось {left} из {limit}",
                            "left" to formatBytesLeft(left),
                            "limit" to formatBytes(q.limitBytes),
                        )
                    },
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = if (low) tone else BagColors.Text,
                    modifier = Modifier.weight(1f),
                )
                // The reset label is hidden when the date text is empty.
                if (resets.isNotEmpty()) {
                    val resetsLabel = trf("обновится {date}", "date" to resets)
                    Text(
                        resetsLabel,
                        fontSize = 12.sp, color = BagColors.Hint,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // Clamped because usage can exceed the limit. For example, 1200 used of 1000 gives
            // 1.2, and the bar is drawn full at 1.0.
            BagProgressBar((q.usedBytes.toFloat() / q.limitBytes).coerceIn(0f, 1f), accent = if (low) tone else BagColors.Brand, modifier = Modifier.fillMaxWidth())
        }
    }
}
