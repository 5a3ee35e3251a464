package pro.zenridor.bag.platform

/** страницы сайта: политика конфиденциальности и условия (рус./англ.). */
const val PRIVACY_URL = "https://vendor.example/privacy"
/**
 * English pages are the Russian paths with "/en" appended; keep both pairs in step.
 */
const val PRIVACY_URL_EN = "https://vendor.example/privacy/en"
/**
 * Only literal https links pass isOpenableUrl, so these must stay https or openUrl ignores them.
 */
const val TERMS_URL = "https://vendor.example/terms"
const val TERMS_URL_EN = "https://vendor.example/terms/en"

/** можно ли открыть ссылку: только https:// с непустым остатком, без пробелов
 * и управляющих символов. */
fun isOpenableUrl(url: String): Boolean =
    url.trim().startsWith("https://", ignoreCase = true) &&
        url.trim().length > "https://".length &&
        // запрет пробелов/управляющих символов.
        url.trim().none { it.isWhitespace() || it < ' ' }
