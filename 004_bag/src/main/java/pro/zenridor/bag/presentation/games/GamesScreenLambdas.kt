/*
 * Keeps games-screen composable lambdas as top-level values, so each is created once and reused as
 * one instance.
 */
package pro.zenridor.bag.presentation.games

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagIcon
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate

/**
 * Bare BagIcon rather than a plate, tinted brand and fixed at 16 dp.
 */
val gamesRefreshIcon: @Composable () -> Unit = { BagIcon(BagIcons.Refresh, tint = BagColors.brand, size = 16.dp) }

val gamesBoltPlate: @Composable () -> Unit = { BagPlate(BagIcons.Bolt, BagColors.purple) }

val gamesGaugePlate: @Composable () -> Unit = { BagPlate(BagIcons.Gauge, BagColors.purple) }
