/*
 * Fixed catalogue of selectable app icons, where the last four also pass a third label for
 * disguised icons.
 */
package pro.zenridor.bag.platform

/** Доступные варианты иконки. */
val appIcons: List<AppIconChoice> = listOf(
    AppIconChoice("default", "Фирменная"),
    AppIconChoice("mono", "Белая"),
    AppIconChoice("outline", "Контур"),
    AppIconChoice("neon", "Неон"),
    AppIconChoice("light", "Светлая"),
    AppIconChoice("blue", "Синяя"),
    AppIconChoice("purple", "Фиолетовая"),
    // Маскировочные иконки
    AppIconChoice("calc", "Калькулятор", "Калькулятор"),
    AppIconChoice("notes", "Заметки", "Заметки"),
    AppIconChoice("weather", "Погода", "Погода"),
    AppIconChoice("clock", "Часы", "Часы"),
)

/**
 * Unknown ids fall back to the first entry, "default".
 */
fun appIconById(id: String): AppIconChoice =
    appIcons.firstOrNull { it.id == id } ?: appIcons.first()
