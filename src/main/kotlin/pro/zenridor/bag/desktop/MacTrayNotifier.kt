package pro.zenridor.bag.desktop

/** Пересылает уведомления в трей macOS. */
class MacTrayNotifier(private val tray: MacTray) : (String, String) -> Unit {
    /**
     * Implements the function type so it can be passed wherever a plain notify callback is
     * expected.
     */
    override fun invoke(title: String, text: String) = tray.notify(title, text)
}
