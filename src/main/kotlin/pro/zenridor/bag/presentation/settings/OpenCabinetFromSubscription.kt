/*
 * Delegates to the home package's openCabinet, passing the same BagApi unchanged.
 */
package pro.zenridor.bag.presentation.settings

import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.presentation.home.openCabinet

internal suspend fun openCabinetFromSubscription(api: BagApi) {
    openCabinet(api)
}
