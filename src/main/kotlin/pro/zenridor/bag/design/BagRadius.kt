package pro.zenridor.bag.design

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Corner radii. */
object BagRadius {
    /** Cards and panels. */
    val card = 22.dp
    /** Inputs, buttons and other interactive controls. */
    val control = 12.dp
    /** Tabs and pills. */
    val chip = 999.dp
    /** The address plate. */
    val plate = 9.dp

    /**
     * Built once from card and control, so changing those dp values changes these shapes too.
     */
    val cardShape = RoundedCornerShape(card)
    val controlShape = RoundedCornerShape(control)
}
