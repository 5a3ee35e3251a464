/*
 * Corner radii in dp with two prebuilt shapes; chip's 999.dp is larger than half any chip's
 * height, so a rounded shape using it becomes a full pill.
 */
package pro.zenridor.bag.design

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Corner radii — controls 12, cards 14, chips/pills fully rounded. */
object BagRadius {
    val card = 14.dp
    val control = 12.dp
    val chip = 999.dp
    val plate = 9.dp
    val cardShape = RoundedCornerShape(card)
    val controlShape = RoundedCornerShape(control)
}
