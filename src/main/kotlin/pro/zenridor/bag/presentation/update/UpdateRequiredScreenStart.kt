/*
 * Hands u unchanged to flow.start and suspends until that call completes, adding no checks or
 * error handling.
 */
package pro.zenridor.bag.presentation.update

import pro.zenridor.bag.data.api.UpdateInfo

@Suppress("CyclomaticComplexMethod", "LongMethod", "LongParameterList")

internal suspend fun startUpdateFromRequiredScreen(
    flow: UpdateFlow,
    u: UpdateInfo,
) {
    flow.start(
        u
    )
}
