/*
 * Provides one composable lambda that draws a sheet's handle bar as a small rounded strip in faded
 * hint colour.
 */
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

// Rounded 36x4 handle bar.
internal val iconSheetHandle: @Composable () -> Unit = @Composable {
    // Padding comes before size, so the box takes 28 dp of height (12 + 4 + 12) while the visible
    // bar stays 4 dp. Clip comes before background, so the fill gets the 2 dp rounded corners.
    Box(
        Modifier
            .padding(start = 0.dp, top = 12.dp, end = 0.dp, bottom = 12.dp)
            .size(36.dp, 4.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(BagColors.hint.copy(0.4f))
    )
}
