/*
 * Hands the given api straight to openCabinet from the home screen.
 */
package pro.zenridor.bag.presentation.settings

import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.presentation.home.openCabinet

/** Открыть кабинет. */
internal suspend fun openCabinetFromSubscription(api: BagApi) {
    openCabinet(api)
}
