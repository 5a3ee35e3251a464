/*
 * Turns profiles into labelled server rows and groups them by country. toServers drops private
 * profiles and finds each country from a leading flag emoji, or else from a Russian or English
 * country name in the profile name; own profiles use only the flag. It counts each group first and
 * then numbers the labels as it goes. groupByCountry buckets the rows with the same "own" and "?"
 * fallback keys.
 */
package pro.zenridor.bag.domain

import pro.zenridor.bag.data.api.Profile
import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.l10n.tr as l10nTr
import pro.zenridor.bag.platform.systemCountryName

val countryNames: Map<String, String> = mapOf(
    "SE" to "Швеция", "DE" to "Германия", "NL" to "Нидерланды", "EE" to "Эстония",
    "FI" to "Финляндия", "LV" to "Латвия", "LT" to "Литва", "PL" to "Польша",
    "FR" to "Франция", "GB" to "Великобритания", "US" to "США", "TR" to "Турция",
    "KZ" to "Казахстан", "RU" to "Россия", "AM" to "Армения", "GE" to "Грузия",
    "RS" to "Сербия", "CZ" to "Чехия", "AT" to "Австрия", "CH" to "Швейцария",
    "ES" to "Испания", "IT" to "Италия", "JP" to "Япония", "SG" to "Сингапур", "HK" to "Гонконг",
)

private val englishNames = mapOf(
    "sweden" to "SE", "germany" to "DE", "netherlands" to "NL", "holland" to "NL",
    "estonia" to "EE", "finland" to "FI", "latvia" to "LV", "lithuania" to "LT",
    "poland" to "PL", "france" to "FR", "united kingdom" to "GB", "england" to "GB",
    "usa" to "US", "united states" to "US", "turkey" to "TR", "kazakhstan" to "KZ",
    "russia" to "RU", "armenia" to "AM", "georgia" to "GE", "serbia" to "RS",
    "czech" to "CZ", "austria" to "AT", "switzerland" to "CH", "spain" to "ES",
    "italy" to "IT", "japan" to "JP", "singapore" to "SG", "hong kong" to "HK",
)

// Known codes use the built-in names, others fall back to the system's name for the current language.
fun countryName(code: String, tr: (String) -> String = { l10nTr(it) }): String {
    val c = code.uppercase()
    // Falls back from the built-in name passed through tr, to the system name, to the uppercased
    // code itself, so "xx" with no system name yields "XX".
    return countryNames[c]?.let(tr) ?: systemCountryName(c, L10n.lang) ?: c
}

// Decodes a leading flag emoji (two regional indicator symbols) into its two-letter country code.
fun countryCodeOf(name: String): String {
    val cps = name.codePoints().iterator()
    val a = if (cps.hasNext()) cps.next() else return ""
    val b = if (cps.hasNext()) cps.next() else return ""
    // Both code points must be regional indicators; each maps to a letter by its offset from
    // indicator A, so the Swedish flag gives "SE".
    if (a !in 0x1F1E6..0x1F1FF || b !in 0x1F1E6..0x1F1FF) return ""
    return charArrayOf((a - 0x1F1E6 + 'A'.code).toChar(), (b - 0x1F1E6 + 'A'.code).toChar()).concatToString()
}

/**
 * Returns the first code whose Russian name, then English alias, appears as a whole word in name;
 * map order settles ties, and no match gives "".
 */
fun countryByName(name: String): String {
    val n = name.lowercase()
    countryNames.entries.firstOrNull { it.value.lowercase().containsWord(n) }?.let { return it.key }
    englishNames.entries.firstOrNull { it.key.containsWord(n) }?.let { return it.value }
    return ""
}

// Matches this word in n only when not surrounded by other letters.
private fun String.containsWord(n: String) =
    Regex("(^|[^\\p{L}])${Regex.escape(this)}($|[^\\p{L}])").containsMatchIn(n)

fun titleOf(name: String): String =
    if (countryCodeOf(name).isEmpty()) name.trim() else name.substring(4).trim()

private fun Profile.countryOf(): String =
    countryCodeOf(name).ifEmpty { if (own) "" else countryByName(name) }
private fun Profile.groupKey(): String = countryOf().ifEmpty { if (own) "own" else "?" }

fun toServers(all: List<Profile>, tr: (String) -> String = { it }): List<BagServer> {
    val items = all.filter { !it.`private` }
    // Group sizes are counted up front so each label knows whether to be numbered, while counter
    // tracks the running index in list order.
    val total = items.groupingBy { it.groupKey() }.eachCount()
    val counter = mutableMapOf<String, Int>()
    return items.map { p ->
        val key = p.groupKey()
        val n = (counter[key] ?: 0) + 1
        counter[key] = n
        val code = p.countryOf()
        val country = if (code.isNotEmpty()) countryName(code, tr)
            else if (p.own) tr("Мои подключения") else tr("Без страны")
        // Numbered only when several servers share the same country.
        val label = if (key != "own" && key != "?") {
            // Two "DE" servers become "Германия 1" and "Германия 2", while a lone one stays
            // "Германия".
            if (total[key] != 1) "$country $n" else country
        } else titleOf(p.name)
        BagServer(p.name, label, code, country, p.ttfbMs, p.protocol, p.transport, p.masked, p.own)
    }
}

fun protocolLabel(s: BagServer): String = when (s.protocol) {
    "hysteria" -> "HY2"
    "awg" -> "AWG"
    else -> {
        val name = s.protocol.uppercase()
        // The transport is appended only when it is set and differs from the protocol, so vless
        // over grpc gives "VLESS · gRPC".
        val via = if (s.transport.isNotEmpty() && s.transport != s.protocol) {
            " · " + when (s.transport) {
                "grpc" -> "gRPC"
                "xhttp" -> "XHTTP"
                else -> s.transport.uppercase()
            }
        } else ""
        "$name$via"
    }
}

fun groupByCountry(servers: List<BagServer>): List<CountryGroup> =
    servers.groupBy { it.countryCode.ifEmpty { if (it.own) "own" else "?" } }
        .map { (code, list) -> CountryGroup(code, list.first().country, list) }
