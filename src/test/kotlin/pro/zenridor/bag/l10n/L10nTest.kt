/*
 * Checks L10n, the global language switch, and the tr, trf and plural helpers. These use the
 * Russian text as the key into the en table. L10n.lang is shared by all tests, so it is reset to
 * ru after each one.
 */
package pro.zenridor.bag.l10n

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import pro.zenridor.bag.presentation.Trouble
import pro.zenridor.bag.presentation.troubleKind

class L10nTest {
    @AfterTest
    fun restore() {
        L10n.lang = "ru"
    }

    @Test
    fun systemChoiceGivesEnglishOnlyForAnEnglishLocale() {
        // apply takes the user's choice and the system locale. "system" gives en only for an
        // English locale and ru for any other, while an explicit en wins over a Russian locale.
        L10n.apply("system", "en_GB")
        assertEquals("en", L10n.lang)
        L10n.apply("system", "de_DE")
        assertEquals("ru", L10n.lang)
        L10n.apply("en", "ru_RU")
        assertEquals("en", L10n.lang)
    }

    @Test
    fun englishFallsBackToTheRussianKeyWithoutAnEntry() {
        L10n.apply("en", "")
        val key = "Нет такой строки в таблице"
        // With no en entry, tr returns the Russian key itself.
        assertEquals(en[key] ?: key, tr(key))
        assertEquals("5 ${en["штука"] ?: "штука"}", plural(5, "штука", "штуки", "штук"))
    }

    @Test
    fun aMessageGivesTheSameTroubleInEnglish() {
        L10n.apply("en", "")
        val notRunning = tr("Служба BAG на этом компьютере не запущена. Окно подключится само, как только она заработает.")
        // troubleKind must recognise the service message in its English translation too, not only
        // the Russian text.
        assertEquals(Trouble.Service, troubleKind(notRunning, desktop = true))
    }

    @Test
    fun russianPluralPicksTheFormByTheLastDigits() {
        L10n.apply("ru", "")
        // The form goes by the last digits. 1 and 21 end in 1 and take the first form, and 22 ends
        // in 2 and takes the second. 12 and 111 end in 12 and 11, and 5 ends in 5, so all three
        // take the third.
        assertEquals("1 день", plural(1, "день", "дня", "дней"))
        assertEquals("21 день", plural(21, "день", "дня", "дней"))
        assertEquals("22 дня", plural(22, "день", "дня", "дней"))
        assertEquals("12 дней", plural(12, "день", "дня", "дней"))
        assertEquals("111 дней", plural(111, "день", "дня", "дней"))
        assertEquals("5 дней", plural(5, "день", "дня", "дней"))
    }

    @Test
    fun trfFillsNamedPlaceholders() {
        L10n.apply("ru", "")
        // Each {name} in the text is replaced by the value paired with that name, here {port} by
        // 10809.
        assertEquals("порт 10809 · поднимется", trf("порт {port} · поднимется", "port" to 10809))
    }
}
