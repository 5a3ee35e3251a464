/*
 * Keeps doctor-screen composable lambdas as top-level values, built once and reused as the same
 * instance wherever passed.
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

/**
 * Pairs the Pulse icon with the danger color.
 */
val doctorPulsePlate: @Composable () -> Unit = { BagPlate(BagIcons.Pulse, BagColors.danger) }

val doctorSpacer: @Composable () -> Unit = { Spacer(Modifier.height(8.dp)) }
