package pro.zenridor.bag.l10n

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Дешёвый собственный «gettext»: строки кода — русский ключ, язык переключается в рантайме.
// Английский берём из таблицы [en]; отсутствующий ключ — по-русски.
object L10n {
    /**
     * This is Compose state, so changing the language recomposes every screen that reads it
     * through tr.
     */
    var lang by mutableStateOf("ru")

    val choices = listOf(
        "system" to "Как в системе", "ru" to "Русский", "en" to "English",
    )

    // «system» -> код из ОС; код на «en» даёт английский, иначе — русский.
    fun apply(choice: String, systemCode: String) {
        val code = if (choice == "system") systemCode else choice
        // Only codes starting with "en" (such as "en_US" or "en-GB") give English; any other code,
        // including an empty one, falls back to Russian.
        lang = if (code.startsWith("en")) "en" else "ru"
    }
}
