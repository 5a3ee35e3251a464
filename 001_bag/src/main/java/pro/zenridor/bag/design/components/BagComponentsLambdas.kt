package pro.zenridor.bag.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors

/**
 * A shared no-op slot keeps callers from allocating a fresh empty lambda on each recomposition.
 */
internal val emptyContent: @Composable () -> Unit = @Composable {}

// Rounded 36x4 handle bar.
internal val sheetHandle: @Composable () -> Unit = @Composable {
    // The 12dp vertical padding widens the touch and spacing area around the 4dp bar. The 2dp
    // radius is half its height, so the ends are fully round.
    Box(
        Modifier
            .padding(start = 0.dp, top = 12.dp, end = 0.dp, bottom = 12.dp)
            .size(36.dp, 4.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(BagColors.hint.copy(0.4f))
    )
}
