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
 * Holds composable lambdas as singletons so the same instance is reused on each recomposition
 * instead of being allocated again.
 */
object ComposableSingletonsBagComponents {
    /**
     * Renders nothing; usable where a composable slot is required but no content is wanted.
     */
    internal val lambda1: @Composable () -> Unit = { }

    // Drag handle shown at the top of a sheet
    internal val lambda2: @Composable () -> Unit = {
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
