/*
 * Keeps two shared composable lambdas, created once with the object: one draws a BagPlate with the
 * Pulse icon in BagColors.Danger, the other adds fixed vertical space.
 */
package pro.zenridor.bag.presentation.doctor

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate

internal object ComposableSingletonsDoctorScreenKt {
  val pulsePlate: @Composable () -> Unit = {
      BagPlate(
          BagIcons.Pulse,
          BagColors.Danger,
      )
  }

  /**
   * Only the height is fixed, at 8 dp; no width is set.
   */
  val spacer: @Composable () -> Unit = {
      Spacer(Modifier.height(8.dp))
  }
}
