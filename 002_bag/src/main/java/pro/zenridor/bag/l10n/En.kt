package pro.zenridor.bag.l10n

// Английская таблица для tr: русский ключ -> английский текст. Ключа нет — строка остаётся русской.
val en: Map<String, String> = mapOf()

// Английские формы для plural: русская форма «one» -> (one, many) по-английски.
val enPlural: Map<String, Pair<String, String>> = mapOf()
