/*
 * Lists the selectable app icons in display order; the last four carry a mask and disguise the
 * app.
 */
@file:JvmName("AppIconKt")

package pro.zenridor.bag.platform

val appIcons = listOf(
    AppIconChoice("default", "Фирменная"),
    AppIconChoice("mono", "Белая"),
    AppIconChoice("outline", "Контур"),
    AppIconChoice("neon", "Неон"),
    AppIconChoice("light", "Светлая"),
    AppIconChoice("blue", "Синяя"),
    AppIconChoice("purple", "Фиолетовая"),
    AppIconChoice("calc", "Калькулятор", "Калькулятор"),
    AppIconChoice("notes", "Заметки", "Заметки"),
    AppIconChoice("weather", "Погода", "Погода"),
    AppIconChoice("clock", "Часы", "Часы"),
)

/**
 * An unknown id falls back to the first entry, "default", so a result is always returned.
 */
fun appIconById(id: String): AppIconChoice = appIcons.firstOrNull { it.id == id } ?: appIcons.first()
