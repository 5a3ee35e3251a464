package pro.zenridor.bag.domain

/**
 * Нормализация и классификация записей списка раздельного туннелирования.
 */
object SplitEntry {

    private val cidr = Regex("^[0-9a-f:.]+(/\\d{1,3})?$")

    /** Это уже подсеть (адресное правило), не имя для резолва. */
    fun isCidr(v: String): Boolean {
        val s = v.trim().lowercase()
        if (!cidr.matches(s)) return false
        // Dotted input counts as an IPv4 subnet only when its address part is all digits and dots,
        // so names built from the hex letters a–f with dots stay domains.
        if (s.contains('.') && s.substringBefore('/').all { it.isDigit() || it == '.' }) return true
        // Any colon that survives the pattern is read as IPv6; names with ports never get here
        // because letters beyond a–f fail the pattern.
        if (s.contains(':')) return true
        return false
    }

    /**
     * Приводит ввод («https://WWW.Example.com/path», «*.corp», «10.0.0.0/8»)
     * к канону: без схемы, пути, запроса, фрагмента, учётных данных, порта,
     * ведущих «*.» и «www.»; подсети остаются как есть.
     */
    fun clean(raw: String): String {
        var s = raw.trim().lowercase()
        if (s.isEmpty() || isCidr(s)) return s
        s = s.substringAfter("://")
        s = s.substringBefore('/').substringBefore('?').substringBefore('#')
        s = s.substringAfterLast('@')
        // Only a purely numeric tail after the last colon is a port; "host:" yields an empty tail
        // and is left alone.
        val colon = s.substringAfterLast(':', "")
        if (colon.isNotEmpty() && colon.all { it.isDigit() }) s = s.substringBeforeLast(':')
        return s.trimEnd('.').removePrefix("*.").removePrefix("www.")
    }

    /** Похоже на URL/путь целиком, а не на домен. */
    fun looksLikeUrl(raw: String): Boolean =
        raw.contains("://") || (!isCidr(raw.trim()) && raw.trim().contains('/'))
}
