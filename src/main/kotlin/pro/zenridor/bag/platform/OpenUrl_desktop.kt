package pro.zenridor.bag.platform

// открыть внешнюю ссылку в системном браузере (только https). невалидная — no-op.
fun openUrl(url: String) {
    if (!isOpenableUrl(url)) return // только валидные https-ссылки.
    // Browser launch failures, including a missing xdg-open or a bad URI, are swallowed.
    runCatching {
        if (java.awt.Desktop.isDesktopSupported() &&
            java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)
        ) java.awt.Desktop.getDesktop().browse(java.net.URI(url))
        else ProcessBuilder("xdg-open", url).start()   // запасной вариант без поддержки Desktop
    }
}

/* системное уведомление через notify-send (только Linux); ошибки запуска игнорируются. */
fun systemNotify(title: String, text: String) {
    // подменённый обработчик уведомлений, если задан.
    DesktopNotify.sink?.let { it(title, text); return }
    // bag.noNotify — отключение уведомлений.
    if (System.getProperty("bag.noNotify") != null) return
    // A missing os.name counts as non-Linux, so nothing is sent.
    if (!(System.getProperty("os.name") ?: "").startsWith("Linux")) return
    runCatching {
        // The "-t 8000" timeout is in milliseconds; any failure to start notify-send is dropped.
        ProcessBuilder(
            "notify-send", "-a", "Bag route", "-i", "pro.zenridor.bag_app",
            "-u", "normal", "-t", "8000", title, text,
        ).start()
    }
}
