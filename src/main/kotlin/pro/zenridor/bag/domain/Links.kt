package pro.zenridor.bag.domain

// URL whitelist: HTTPS only, and only hosts of our own site.
// Paths that lead to payment pages are additionally blocked
// unless payment links are allowed.
private val payPaths = listOf("/pricing", "/cabinet", "/pay", "/tariff", "/billing", "/checkout", "/renew", "/subscribe")

fun safeLink(url: String, payAllowed: Boolean): String? {
    val u = url.trim()
    if (!u.startsWith("https://", ignoreCase = true)) return null
    val body = u.substring("https://".length)
    val authority = body.substringBefore('/').substringBefore('?').substringBefore('#')
    if ('@' in authority) return null // no user@ tricks
    val host = authority.substringBefore(':').lowercase()
    val onOurSite = host == "service.example" || host.endsWith(".service.example")
    if (!onOurSite) return null
    val path = "/" + body.substringAfter('/', "").substringBefore('?').substringBefore('#').lowercase()
    if (!payAllowed && payPaths.any { path == it || path.startsWith("$it/") }) return null
    return u
}
