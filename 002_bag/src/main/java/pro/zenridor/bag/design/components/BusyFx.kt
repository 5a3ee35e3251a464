package pro.zenridor.bag.design.components

import androidx.compose.runtime.State

/** Animated values of a busy indicator: sweep, breathe and spin. */
private class BusyFx(
    val sweep: State<Float>,
    val breathe: State<Float>,
    val spin: State<Float>,
)
