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
 * Same drag handle as in ComposableSingletonsBagComponents; a change to its size, padding or
 * colour must be made in both places to keep sheets matching.
 */
object ComposableSingletonsIconSheet {
    // Drag handle shown at the top of the icon sheet
    internal val lambda1: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .padding(top = 12.dp, bottom = 12.dp)
                .size(width = 36.dp, height = 4.dp)
                .clip(
                    shape = RoundedCornerShape(2.dp)
                )
                .background(color = BagColors.hint.copy(alpha = 0.4f))
        )
    }

}
