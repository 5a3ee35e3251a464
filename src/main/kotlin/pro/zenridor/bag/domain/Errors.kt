/*
 * Turns raw error messages into short texts for the user. humanError lowercases the message and
 * tests substrings in a fixed order, so the first match wins. When nothing matches, it returns the
 * message unchanged if looksHuman judges it readable Russian prose, and a generic text otherwise.
 * The device-limit and device-revoked texts each come from one function, and the matching
 * predicates search for that same text, so a text already shown can be recognised later.
 * netReasonText maps connection-failure reason codes to texts.
 */
package pro.zenridor.bag.domain

import pro.zenridor.bag.l10n.tr

// Краткие тексты ошибок, без «жаргона», на языке пользователя.
fun humanError(msg: String?): String {
    // A null message gets the generic failure text.
    if (msg == null) return tr("Что-то пошло не так")
    val m = msg
    val low = m.lowercase()
    return when {
        // Техническая строка вида «временно недоступен: код …»
        low.contains("временно недоступен: код") ->
            tr("Сервис временно недоступен. Попробуйте позже.")

        low.contains("просил повторить") ->
            tr("Сервис перегружен. Повторите через минуту.")

        // This branch also matches a plain «временно недоступен», so it must stay below the «…:
        // код» branch above. Any message containing "timeout" or "deadline" lands here, even if it
        // also mentions a token or a subscription.
        low.contains("временно недоступен")
        || low.contains("deadline")
        || low.contains("no such host")
        || low.contains("connection refused")
        || low.contains("network is unreachable")
        || low.contains("сеть недоступна")
        || low.contains("timeout")
        || low.contains("unreachable")
        || low.contains("dial tcp")
        || low.contains("no route to host")
        || low.contains("tls handshake")
        -> tr("Не удаётся установить связь. Проверьте подключение к интернету.")

        else -> when {
            // This inner when is reached only when none of the network substrings above matched.
            low.contains("нужен токен") ->
                tr("Служба перезапустилась. Откройте окно заново.")
            low.contains("context canceled") ->
                tr("Ищу рабочий сервер…")
            low.contains("неверный или отозванный токен") ->
                tr("Вход на этом устройстве закончился. Войдите в аккаунт ещё раз.")
            // The generic "rate" plus "limit" branch further down catches other spellings, such as
            // "rate limit exceeded".
            low.contains("превышен лимит запросов") || low.contains("rate_limited") ->
                tr("Слишком много попыток подряд. Подождите минуту и попробуйте снова.")
            low.contains("аккаунт удалён") || low.contains("account_deleted") ->
                tr("Этот аккаунт удаляется. Если это не вы, напишите в поддержку: удаление можно отменить в течение 30 дней.")
            low.contains("устройство отозвано") || low.contains("device_revoked") ->
                deviceRevokedText()
            low.contains("нет подписки") || low.contains("no_subscription") ->
                tr("Подписки нет. Бесплатный тариф — на главном экране, платный — на сайте.")
            low.contains("предел устройств") || low.contains("device_limit") ->
                deviceLimitText()
            low.contains("rate") && low.contains("limit") ->
                tr("Слишком часто. Подождите минуту и попробуйте снова")
            low.contains("подписка ещё не выдана") ->
                tr("Подписка ещё не активна. Если вы только что вошли, подождите минуту и попробуйте снова.")
            low.contains("код входа истёк") ->
                tr("Код истёк. Запросите новый.")
            low.contains("вход ещё не подтверждён") ->
                tr("Вход ещё не подтверждён на другом устройстве")
            low.contains("cooldown") ->
                tr("Код уже отправлен. Новый можно запросить чуть позже")
            // && binds tighter than ||, so this reads as: illegal input, or json, or (unexpected
            // and token). For example, "Unexpected token at 3" matches.
            low.contains("illegal input") || low.contains("json") || low.contains("unexpected") && low.contains("token") ->
                tr("Не удалось обработать данные. Перезапустите BAG и попробуйте ещё раз.")
            // These prefix checks use the original message, so they are case-sensitive.
            m.startsWith("mobile: ") ->
                tr("Не удалось подключиться. Попробуйте ещё раз или выберите другой сервер")
            m.startsWith("api: ") ->
                tr("Не получилось связаться с сервером BAG. Проверьте интернет и попробуйте снова")
            looksHuman(m) -> m
            else -> tr("Не получилось. Попробуйте ещё раз")
        }
    }
}

/**
 * A message passes only if it has at most 200 characters, at most one colon, no "://" and no "0x",
 * and if Cyrillic makes up a strict majority of its letters.
 */
fun looksHuman(m: String): Boolean {
    if (m.length > 200) return false
    val colons = m.count { it == ':' }
    if (colons > 1 || m.contains("://") || m.contains("0x")) return false
    val letters = m.filter { it.isLetter() }
    if (letters.isEmpty()) return false
    // 'А'..'я' spans both cases of the basic Cyrillic alphabet; ё and Ё lie outside that range and
    // are added separately.
    val cyrillic = letters.count { it in 'а'..'я' || it in 'А'..'я' || it == 'ё' || it == 'Ё' }
    // Strict majority: 3 Cyrillic letters out of 5 gives 6 > 5, which is true, while 2 out of 4
    // gives 4 > 4, which is false.
    return cyrillic * 2 > letters.length
}

// Один текст и для показа, и для распознавания ошибки лимита устройств.
fun deviceLimitText(): String =
    tr("В подписке уже максимум устройств. Отвяжите лишнее в разделе «Устройства».")

/** Содержит ли [text] текст о лимите устройств. */
fun isDeviceLimit(text: String?): Boolean = text?.contains(deviceLimitText()) == true

/**
 * isDeviceRevoked searches for this exact text, so any edit here also changes what it recognises.
 */
fun deviceRevokedText(): String = tr("Это устройство убрали из подписки: на сайте или с другого устройства. Чтобы подключить его снова, нажмите «Войти заново».")
/**
 * A null text yields false through the == true comparison.
 */
fun isDeviceRevoked(text: String?): Boolean = text?.contains(deviceRevokedText()) == true

/** Текст причины отсутствия связи по её коду; для неизвестного кода — null. */
fun netReasonText(reason: String?): String? = when (reason) {
    "no_network" -> tr("Нет интернета")
    "operator_balance" -> tr("Похоже, у оператора закончились деньги или трафик. Пополните счёт")
    "nodes_blocked" -> tr("Интернет есть, но наши серверы недоступны в этой сети. Попробуйте другую сеть")
    "captive_portal" -> tr("Войдите в сеть Wi-Fi")
    else -> null
}
