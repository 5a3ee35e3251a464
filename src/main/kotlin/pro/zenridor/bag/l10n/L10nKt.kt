@file:JvmName("L10nKt")

package pro.zenridor.bag.l10n

// Перевод пользовательского русского текста на выбранный язык (en — из таблицы [en], ru — как есть).
fun tr(ru: String): String = if (L10n.lang == "ru") ru else en[ru] ?: ru

// Подстановка {имя}-плейсхолдеров в уже переведённую строку: trf("{n} день", "n" to n).
fun trf(ru: String, vararg args: Pair<String, Any>): String {
    var s = tr(ru)
    // Substitution runs on the translated text, so an English entry must keep the same {names}. An
    // argument with no matching placeholder is ignored, and a placeholder with no argument stays
    // as literal text.
    for ((k, v) in args) s = s.replace("{$k}", v.toString())
    return s
}

// «2 дня», «5 дней» / «2 days», «5 days». one/few/many — форма слова с числом 1/2/5 по-русски;
// en сворачивается в one/many через enPlural, без записи там — перевод one из [en].
fun plural(n: Int, one: String, few: String, many: String): String {
    if (L10n.lang == "ru") {
        val m10 = n % 10
        val m100 = n % 100
        return when {
            m10 == 1 && m100 != 11 -> "$n $one"
            // For example, 22 gives few and 12 gives many, because 11–14 fall in the m100 10..19
            // range and always take many.
            m10 in 2..4 && (m100 < 10 || m100 >= 20) -> "$n $few"
            else -> "$n $many"
        }
    }
    // enPlural is keyed by the Russian singular form. Without an entry, every n uses the single
    // translated form.
    val (o, m) = enPlural[one] ?: return "$n ${en[one] ?: one}"
    return "$n ${if (n == 1) o else m}"
}
