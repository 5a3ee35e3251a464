/*
 * Hands u unchanged to flow.install rather than start, and suspends until that call completes,
 * with no checks.
 */
package pro.zenridor.bag.presentation.update

import pro.zenridor.bag.data.api.UpdateInfo

@Suppress("CyclomaticComplexMethod", "LongMethod", "LongParameterList")

internal suspend fun installUpdateFromRequiredScreen(
    flow: UpdateFlow,
    u: UpdateInfo,
) {
    flow.install(
        u
    )
}
