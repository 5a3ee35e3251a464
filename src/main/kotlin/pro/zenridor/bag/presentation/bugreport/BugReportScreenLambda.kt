/*
 * Defines a private composable lambda that draws a blue info plate.
 */
package pro.zenridor.bag.presentation.bugreport

import androidx.compose.runtime.Composable
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate

private val plateLambda = @Composable {
    BagPlate(BagIcons.Info, BagColors.blue)
}
