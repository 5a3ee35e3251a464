/*
 * Switches the tunnel to the given selection and returns that result.
 */
package pro.zenridor.bag.presentation.home

import pro.zenridor.bag.domain.ServerSelection

internal class SelectAction(private val viewModel: HomeViewModel, private val s: ServerSelection) {
    suspend operator fun invoke(): Result<Unit> = viewModel.tunnel.switchTo(s)
}
