package pro.zenridor.bag.presentation.home

import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.platform.openUrl

/*
 * Opens the cabinet page: it requests the "tariffs" cabinet link and opens its URL, falling back
 * to the pricing page when the link is missing or is not an https address.
 */
suspend fun openCabinet(api: BagApi) {
    // A failed request, not only a missing link, also ends on the pricing page.
    val url = runCatching { api.cabinetLink("tariffs").url }.getOrNull()
    openUrl(if (url != null && url.startsWith("https://")) url else "https://vpn-provider.example/pricing")
}
