/*
 * Wraps DesktopTray.notify as a (title, text) -> Unit function value.
 */
package pro.zenridor.bag.desktop

internal class TrayNotifier(private val tray: DesktopTray) : (String, String) -> Unit {
    override fun invoke(
        title: String,
        text: String,
    ) {
        tray.notify(title, text)
    }
}
