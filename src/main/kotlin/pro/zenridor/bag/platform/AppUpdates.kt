package pro.zenridor.bag.platform

// Точки обновления приложения, которые задаёт платформа; null — платформа их не поддерживает.
object AppUpdates {
    // Открыть страницу приложения в Google Play.
    var play: ((Boolean) -> Unit)? = null

    // Скачать файл по ссылке и передать его системному установщику.
    var installFile: (suspend (url: String, fileName: String) -> Unit)? = null
}
