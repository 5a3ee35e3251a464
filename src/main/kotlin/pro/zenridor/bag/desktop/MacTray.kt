package pro.zenridor.bag.desktop

import java.awt.CheckboxMenuItem
import java.awt.EventQueue
import java.awt.Image
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BaseMultiResolutionImage
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/**
 * Иконка в строке меню macOS с меню управления.
 *
 * @param onOpen показать основное окно.
 * @param onToggle тумблер туннеля.
 * @param onOverlay включение и выключение пинга поверх игры.
 * @param onQuit полный выход.
 */
class MacTray(
    onOpen: () -> Unit,
    onToggle: () -> Unit,
    onOverlay: (Boolean) -> Unit,
    onQuit: () -> Unit,
) {
    private val icon: TrayIcon?
    private val toggleItem = MenuItem("Подключить").apply { addActionListener { onToggle() } }
    private val overlayItem = CheckboxMenuItem("Пинг поверх игры").apply {
        addItemListener { onOverlay(state) }
    }

    init {
        // Template-картинка: macOS сам красит её под тему строки меню.
        // @2x-кадр уходит в Retina, 1x — на обычном экране.
        System.setProperty("apple.awt.enableTemplateImages", "true")
        icon = runCatching {
            if (!SystemTray.isSupported()) return@runCatching null
            // A missing resource throws on !!, and runCatching turns that into icon = null, that
            // is present = false.
            val load = { name: String ->
                MacTray::class.java.classLoader.getResourceAsStream(name)!!.use { ImageIO.read(it) }
            }
            val image = BaseMultiResolutionImage(
                load("tray-template.png"),
                load("tray-template@2x.png"),
            )
            val menu = PopupMenu().apply {
                add(MenuItem("Открыть BAG").apply { addActionListener { onOpen() } })
                add(toggleItem)
                add(overlayItem)
                addSeparator()
                add(MenuItem("Выйти из BAG").apply { addActionListener { onQuit() } })
            }
            TrayIcon(image, "Bag route", menu).apply {
                isImageAutoSize = true
                // The icon goes into the tray inside runCatching, so a failure here also leaves
                // icon null.
                SystemTray.getSystemTray().add(this)
            }
        }.getOrNull()
    }

    val present: Boolean get() = icon != null

    /** Подпись тумблера и подсказка иконки по состоянию туннеля. */
    fun setConnected(up: Boolean) = EventQueue.invokeLater {
        toggleItem.label = if (up) "Отключить" else "Подключить"
        icon?.toolTip = if (up) "Bag route — защищено" else "Bag route — отключено"
    }
    fun setOverlay(on: Boolean) = EventQueue.invokeLater { overlayItem.state = on }
    fun notify(title: String, text: String) {
        // Nothing is shown when no tray icon exists.
        icon?.displayMessage(title, text, TrayIcon.MessageType.INFO)
    }
    fun remove() {
        // Nothing to remove if the icon was never created.
        val tray = icon ?: return
        runCatching { SystemTray.getSystemTray().remove(tray) }
    }
}
