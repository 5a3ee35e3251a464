/*
 * When invoked, calls pick with home, onPicked and a ServerSelection.Server built from the
 * server's name, as one reusable object.
 */
package pro.zenridor.bag.presentation.servers

import pro.zenridor.bag.domain.BagServer
import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.presentation.home.HomeViewModel

internal class ServerPickAction(
    private val server: BagServer,
    private val home: HomeViewModel,
    private val onPicked: () -> Unit,
) : () -> Unit {
    override fun invoke() = pick(home, onPicked, ServerSelection.Server(server.name))
}
