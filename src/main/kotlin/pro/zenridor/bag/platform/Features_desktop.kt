package pro.zenridor.bag.platform

import java.util.Locale

// desktop: умный режим — по умолчанию вкл, выключаемо.
var desktopGameMode = true

// на desktop умный режим считается поддержанным, пока он включён
val gameModeSupported get() = desktopGameMode

// на десктопе ссылка на обновление — сама страница сайта, без изменений
fun updateLink(siteUrl: String): String = siteUrl

// маркер десктопной платформы
val desktopPlatform = true

val deviceModel = ""   // десктоп — «устройство» не показываем
// название ОС: Windows / macOS; на неизвестной — сырое os.name.
val osName = System.getProperty("os.name").orEmpty().let {
    // Only the prefix is matched, so "Windows 11" and "Mac OS X" collapse to their family names.
    when {
        it.startsWith("Windows") -> "Windows"
        it.startsWith("Mac") -> "macOS"
        else -> it
    }
}
val osVersion = System.getProperty("os.version").orEmpty()

// название страны по коду через системные локали; null, если код неизвестен или перевода нет.
fun systemCountryName(code: String, lang: String): String? =
    runCatching {
        // Locale.Builder.setRegion throws on a malformed region such as "ABC"; checking the ISO
        // list first makes such codes return null.
        if (code !in Locale.getISOCountries()) return@runCatching null
        val loc = Locale.forLanguageTag(lang)
        // The region-only locale carries no language, so the display name depends only on loc,
        // e.g. "DE" with "ru" gives the Russian name.
        val name = Locale.Builder().setRegion(code).build().getDisplayCountry(loc)
        // JVM иногда возвращает просто код, если перевода нет — в этом случае не тащим
        // его в UI.
        name.takeIf { it.isNotEmpty() && !it.equals(code, ignoreCase = true) }
    }.getOrNull()
