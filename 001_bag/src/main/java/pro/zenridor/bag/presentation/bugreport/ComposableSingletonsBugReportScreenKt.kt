/*
 * Holds one shared composable lambda, created when the object is first used, that draws a BagPlate
 * showing the Info icon in BagColors.Blue.
 */
package pro.zenridor.bag.presentation.bugreport

import androidx.compose.runtime.Composable
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate

internal object ComposableSingletonsBugReportScreenKt {
  val infoPlate: @Composable () -> Unit = {
      BagPlate(
          BagIcons.Info,
          BagColors.Blue,
      )
  }
}
