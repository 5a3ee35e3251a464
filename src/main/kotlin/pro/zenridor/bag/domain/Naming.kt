/*
 * Turns raw profile names into country codes, readable country labels and list titles. A code
 * comes first from a regional-indicator flag at the start of the name, then, for profiles not
 * marked own, from a whole-word match of a Russian or English country name. toServers drops
 * private profiles, groups the rest by code (or "own"/"?"), and numbers entries only in groups
 * with more than one member. groupByCountry then regroups the servers in first-seen order.
 */
package pro.zenridor.bag.domain

import java.util.Locale
import pro.zenridor.bag.data.api.Profile
import pro.zenridor.bag.l10n.L10n
import pro.zenridor.bag.l10n.tr as l10nTr
import pro.zenridor.bag.platform.systemCountryName

/**
 * Keys are upper-case codes; the values serve both as tr keys in countryName and as words that
 * countryByName matches.
 */
private val countryNames = mapOf(
    "SE" to "Швеция",
    "DE" to "Германия",
    "NL" to "Нидерланды",
    "EE" to "Эстония",
    "FI" to "Финляндия",
    "LV" to "Латвия",
    "LT" to "Литва",
    "PL" to "Польша",
    "FR" to "Франция",
    "GB" to "Великобритания",
    "US" to "США",
    "TR" to "Турция",
    "KZ" to "Казахстан",
    "RU" to "Россия",
    "AM" to "Армения",
    "GE" to "Грузия",
    "RS" to "Сербия",
    "CZ" to "Чехия",
    "AT" to "Австрия",
    "CH" to "Швейцария",
    "ES" to "Испания",
    "IT" to "Италия",
    "JP" to "Япония",
    "SG" to "Сингапур",
    "HK" to "Гонконг",
)

/**
 * Lower-case English names mapped to codes; several names may share one code.
 */
private val englishNames = mapOf(
    "sweden" to "SE", "germany" to "DE", "netherlands" to "NL", "holland" to "NL",
    "estonia" to "EE", "finland" to "FI", "latvia" to "LV", "lithuania" to "LT",
    "poland" to "PL", "france" to "FR", "united kingdom" to "GB", "england" to "GB",
    "usa" to "US", "united states" to "US", "turkey" to "TR", "kazakhstan" to "KZ",
    "russia" to "RU", "armenia" to "AM", "georgia" to "GE", "serbia" to "RS",
    "czech" to "CZ", "austria" to "AT", "switzerland" to "CH", "spain" to "ES",
    "italy" to "IT", "japan" to "JP", "singapore" to "SG", "hong kong" to "HK",
)

/** Русский каталог стран (для маппинга названий серверов). */
fun getCountryNames(): Map<String, String> = countryNames

/** Читаемое название страны по коду, локализованное через переданный tr.
 *
 *  Если кода нет в нашем каталоге — берём системное локализованное имя
 *  для текущего языка. Если и его нет — отдаём сам код. */
fun countryName(code: String, tr: (String) -> String = { l10nTr(it) }): String {
    val c = code.uppercase(Locale.ROOT)
    val staticName = countryNames[c]
    if (staticName != null) return tr(staticName)
    // Only reached for codes outside the catalog; this name is not passed through tr.
    return systemCountryName(c, L10n.lang) ?: c
}

/** Код флага из префикса названия (flag emoji в начале → ISO-код). */
fun countryCodeOf(name: String): String {
    // Each regional indicator is one surrogate pair, so the two flag letters start at char indices
    // 0 and 2; names shorter than four chars yield "".
    val a = codePointAt(name, 0) ?: return ""
    val b = codePointAt(name, 2) ?: return ""
    // Regional Indicator Symbols: 🇦 = 0x1F1E6, диапазон 0x1F1E6..0x1F1FF.
    return if (a in 0x1F1E6..0x1F1FF && b in 0x1F1E6..0x1F1FF) {
        // For example, 0x1F1F8 - 0x1F1E6 = 18 gives 'S' and 0x1F1EA gives 'E', so the result is
        // "SE".
        charArrayOf((a - 0x1F1E6 + 'A'.code).toChar(), (b - 0x1F1E6 + 'A'.code).toChar()).concatToString()
    } else ""
}

/** Если префикса-флага нет: ищем в имени английское или русское название страны. */
fun countryByName(name: String): String {
    val n = name.lowercase(Locale.ROOT)
    // The Russian catalog is checked first, in map order, and the first hit wins, so a name
    // mentioning two countries gets the earlier entry.
    countryNames.entries.firstOrNull { n.matchesWord(it.value.lowercase(Locale.ROOT)) }?.let { return it.key }
    englishNames.entries.firstOrNull { n.matchesWord(it.key) }?.let { return it.value }
    return ""
}

/** Сырое имя без flag-префикса (для своих подключений). */
fun titleOf(name: String): String {
    val code = countryCodeOf(name)
    // substring(4) removes exactly the two surrogate pairs of the flag; trim drops any separator
    // after it.
    return if (code.isEmpty()) name.trim() else name.substring(4).trim()
}

private fun codePointAt(s: String, i: Int): Int? {
    if (i + 1 >= s.length) return null
    val hi = s[i]; val lo = s[i + 1]
    return if (hi.isHighSurrogate() && lo.isLowSurrogate())
        // UTF-16 decoding: 0xD83C, 0xDDF8 gives 0x10000 + (0x3C shl 10) + 0x1F8 = 0x1F1F8.
        0x10000 + ((hi.code - 0xD800) shl 10) + (lo.code - 0xDC00)
    else null
}

private fun String.matchesWord(word: String): Boolean {
    // The word must be bounded by non-letters or string ends, so "georgia" matches "georgia-1" but
    // not "georgian"; escape keeps the word literal.
    val re = Regex("(^|[^\\p{L}])" + Regex.escape(word) + "($|[^\\p{L}])")
    return re.containsMatchIn(this)
}

/**
 * Own profiles use only a flag prefix; their names are never searched.
 */
private fun countryOfProfile(p: Profile): String =
    countryCodeOf(p.name).ifEmpty { if (p.own) "" else countryByName(p.name) }

private fun groupKey(p: Profile): String {
    val code = countryOfProfile(p)
    return code.ifEmpty { if (p.own) "own" else "?" }
}

/** Профили → серверы: нумерация "Страна N", если в стране несколько серверов. */
fun toServers(all: List<Profile>, tr: (String) -> String = { it }): List<BagServer> {
    val visible = all.filter { !it.private }
    // Group sizes are counted before mapping, so each entry knows whether it needs a number.
    val counts = visible.groupingBy { groupKey(it) }.eachCount()
    val seen = mutableMapOf<String, Int>()
    return visible.map { p ->
        val key = groupKey(p)
        // n is the 1-based position within the group in list order, so two servers with one code
        // get the translated name plus 1 and 2.
        val n = (seen[key] ?: 0) + 1
        seen[key] = n
        val code = countryOfProfile(p)
        val country = if (code.isNotEmpty()) countryName(code, tr)
        else if (p.own) tr("Мои подключения") else tr("Без страны")
        val display = when {
            // Own and countryless entries keep their own trimmed title instead of the country
            // label.
            key == "own" || key == "?" -> titleOf(p.name)
            counts[key] == 1 -> country
            else -> "$country $n"
        }
        BagServer(
            p.name,
            display,
            code,
            country,
            p.ttfbMs,
            p.protocol,
            p.transport,
            p.masked,
            p.own,
        )
    }
}

/** Ярлык протокола для чипа в списке. */
fun protocolLabel(s: BagServer): String = when (s.protocol) {
    "hysteria" -> "HY2"
    "awg" -> "AWG"
    else -> s.protocol.uppercase(Locale.ROOT) +
        if (s.transport.isEmpty() || s.transport == s.protocol) ""
        else " · " + when (s.transport) { // читаемый ярлык транспорта
            "grpc" -> "gRPC"; "xhttp" -> "XHTTP"; else -> s.transport.uppercase(Locale.ROOT)
        }
}

/** Группировка по стране: сохраняет порядок первого появления. */
fun groupByCountry(servers: List<BagServer>): List<CountryGroup> {
    val order = ArrayList<String>()
    val by = LinkedHashMap<String, MutableList<BagServer>>()
    for (s in servers) {
        // Same key rule as groupKey, applied to the server's stored code.
        val key = s.countryCode.ifEmpty { if (s.own) "own" else "?" }
        if (key !in by) order += key
        by.getOrPut(key) { mutableListOf() }.add(s)
    }
    // The group label comes from the first server's country; every key was added together with a
    // server, so first() always finds one.
    return order.map { key -> CountryGroup(key, by.getValue(key).first().country, by.getValue(key)) }
}
