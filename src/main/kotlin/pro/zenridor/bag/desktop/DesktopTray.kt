/*
 * Builds the tray icon and keeps its menu items as fields, so that later state changes can relabel
 * them. The companion's create wires the caller's callbacks into menu actions and a left-click
 * listener, and returns null if the tray is unsupported or any setup step throws. setState and
 * setOverlay may be called from any thread, because they hand their AWT changes to the event
 * dispatch thread. lastUp is read and written only inside those queued blocks.
 */
package pro.zenridor.bag.desktop

import java.awt.CheckboxMenuItem
import java.awt.Color
import java.awt.EventQueue
import java.awt.Image
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BaseMultiResolutionImage
import javax.imageio.ImageIO

import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.systemNotify

/**
 * Иконка в системном трее, меняющая картинку по состоянию соединения;
 * правый клик — меню, левый — открыть окно. Без поддержки трея
 * `create` отдаёт `null`.
 */
class DesktopTray private constructor(
    private val icon: TrayIcon,
    private val stateItem: MenuItem,
    private val toggleItem: MenuItem,
    private val overlayItem: CheckboxMenuItem,
    private val onImage: Image,
    private val offImage: Image,
) {
    // Последнее показанное состояние: картинку меняем только при его смене.
    private var lastUp: Boolean? = null

    fun setState(up: Boolean, serverName: String) {
        // Флаги (региональные индикаторы) из названия сервера убираем.
        val server = serverName.replace(Regex("[\\x{1F1E6}-\\x{1F1FF}]"), "").trim()
        // The labels, tooltip and image are changed on the AWT event thread. This keeps callers
        // off that thread and applies updates in the order they were queued.
        EventQueue.invokeLater {
            toggleItem.label = if (up) tr("Отключить") else tr("Подключить")
            stateItem.label =
                if (up) tr("Защищено") + (if (server.isNotEmpty()) " · $server" else "") else tr("Отключено")
            icon.toolTip = "Bag route — " + if (up) {
                tr("защищено") + (if (server.isNotEmpty()) " · $server" else "")
            } else tr("отключено")
            // lastUp starts as null, so the first call always sets an image, even when up is false
            // and the icon already shows offImage.
            if (lastUp != up) {
                icon.image = if (up) onImage else offImage
                lastUp = up
            }
        }
    }

    fun setOverlay(on: Boolean) {
        EventQueue.invokeLater { overlayItem.state = on }
    }

    fun notify(title: String, text: String) {
        val os = System.getProperty("os.name").orEmpty()
        // On Windows the tray icon's own balloon is used. systemNotify handles every other system.
        if (os.startsWith("Windows")) {
            icon.displayMessage(title, text, TrayIcon.MessageType.NONE)
        } else {
            // На остальных системах — системное уведомление.
            systemNotify(title, text)
        }
    }

    fun remove() {
        // Failures are ignored here, for example when the tray is no longer available.
        runCatching { SystemTray.getSystemTray().remove(icon) }
    }

    companion object {
        fun create(
            onOpen: () -> Unit,
            onToggle: () -> Unit,
            onOverlay: (Boolean) -> Unit,
            onQuit: () -> Unit,
        ): DesktopTray? = runCatching {
            // This makes the whole runCatching evaluate to null, so create returns null without
            // any exception.
            if (!SystemTray.isSupported()) return@runCatching null
            val onImage = trayImage("on")
            val offImage = trayImage("off")
            val stateItem = MenuItem(tr("Отключено")).apply { isEnabled = false }
            val toggleItem = MenuItem(tr("Подключить")).apply { addActionListener { onToggle() } }
            val overlayItem = CheckboxMenuItem(tr("Пинг поверх игры")).apply {
                addItemListener { onOverlay(state) }
            }
            val popup = PopupMenu().apply {
                add(stateItem)
                addSeparator()
                add(toggleItem)
                add(MenuItem(tr("Открыть Bag route")).apply { addActionListener { onOpen() } })
                add(overlayItem)
                addSeparator()
                add(MenuItem(tr("Выйти")).apply { addActionListener { onQuit() } })
            }
            // The icon starts with the off image, which matches the initial "Disconnected" labels.
            val trayIcon = TrayIcon(offImage, "Bag route", popup).apply {
                isImageAutoSize = true
                addMouseListener(object : MouseAdapter() {
                    override fun mouseClicked(e: MouseEvent) {
                        // Only the left button opens the window. AWT shows the popup menu on right
                        // click.
                        if (e.button == MouseEvent.BUTTON1) onOpen()
                    }
                })
            }
            SystemTray.getSystemTray().add(trayIcon)
            DesktopTray(trayIcon, stateItem, toggleItem, overlayItem, onImage, offImage)
        }.getOrNull()

        // Все найденные размеры кадров из ресурсов в одной картинке;
        // на Linux каждый кадр кладётся на непрозрачную плашку.
        private fun trayImage(state: String): Image {
            val os = System.getProperty("os.name").orEmpty()
            val linux = os.startsWith("Linux")
            // mapNotNull skips sizes whose resource is missing. If none are found, the empty array
            // makes BaseMultiResolutionImage throw, and create's runCatching turns that into null.
            val frames = listOf(16, 20, 24, 32, 40, 48, 64).mapNotNull { size ->
                DesktopTray::class.java.classLoader.getResourceAsStream("tray/$state-$size.png")
                    ?.use { ImageIO.read(it) }
                    ?.let { if (linux) opaque(it) else it }
            }
            return BaseMultiResolutionImage(*frames.toTypedArray())
        }

        /** Тот же знак на непрозрачной плашке. */
        private fun opaque(src: java.awt.image.BufferedImage): java.awt.image.BufferedImage {
            // TYPE_INT_RGB has no alpha, so transparent source pixels end up in the fill colour
            // painted below.
            val out = java.awt.image.BufferedImage(
                src.width, src.height, java.awt.image.BufferedImage.TYPE_INT_RGB,
            )
            val g = out.createGraphics()
            g.color = Color(7, 33, 24)
            g.fillRect(0, 0, src.width, src.height)
            g.drawImage(src, 0, 0, null)
            g.dispose()
            return out
        }
    }
}
