/*
 * Runs the shared openCabinet action against the given BagApi as a suspendable job.
 */
package pro.zenridor.bag.presentation.settings

import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.presentation.home.openCabinet

class CabinetOpenJob(
    private val api: BagApi,
) {
    suspend fun run() {
        openCabinet(api)
    }
}
