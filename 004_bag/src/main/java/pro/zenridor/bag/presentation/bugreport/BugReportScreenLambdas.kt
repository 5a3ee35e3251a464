/*
 * Holds a ready-made composable lambda that calls BagPlate with the Info icon in blue.
 */
package pro.zenridor.bag.presentation.bugreport

import androidx.compose.runtime.Composable
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate

val bugReportInfoPlate: @Composable () -> Unit = { BagPlate(BagIcons.Info, BagColors.blue) }
