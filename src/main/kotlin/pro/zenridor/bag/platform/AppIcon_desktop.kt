package pro.zenridor.bag.platform

import pro.zenridor.bag.l10n.tr

// На десктопе (только Linux) выбор иконки применяется через наш .desktop-файл: переписываем
// Name/Comment/Icon под выбор и обновляем кэш меню. Закреплённый на панели ярлык после этого
// нужно добавить заново — об этом и говорит возвращаемый текст.
val masksAllowed: Boolean = true

/**
 * If os.name is missing it becomes an empty string, and the feature counts as unsupported.
 */
val appIconSupported: Boolean = System.getProperty("os.name").orEmpty().lowercase().contains("linux")

fun applyAppIcon(c: AppIconChoice): String {
    if (!appIconSupported) return ""
    // Without HOME, the path is resolved relative to the working directory.
    val home = System.getenv("HOME") ?: "."
    val dir = java.io.File("$home/.local/share/applications")
    dir.mkdirs()
    val f = java.io.File(dir, "pro.zenridor.bag_app.desktop")
    // label is the mask text or "BAG", so a masked choice shows the disguise name in the menu.
    val name = c.label
    val comment = c.mask ?: "Клиент BAG: подключение к своим серверам"
    f.writeText(
        "[Desktop Entry]\n" +
            "Type=Application\n" +
            "Name=$name\n" +
            "Comment=$comment\n" +
            "Exec=/usr/local/bin/bag-start\n" +
            "Icon=bag-${c.id}\n" +
            "Terminal=false\n" +
            "Categories=${if (c.mask == null) "Network;Security;" else "Utility;"}\n" +
            "StartupNotify=true\n" +
            "StartupWMClass=bag_app\n",
    )
    // The process is neither awaited nor checked, so a missing tool is silently ignored and the
    // menu cache may refresh after this returns.
    runCatching { ProcessBuilder("update-desktop-database", dir.path).start() }
    return tr("Ярлык в меню обновлён; на панели закреплённый ярлык нужно добавить заново.")
}
