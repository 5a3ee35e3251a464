package pro.zenridor.bag.desktop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.Window

/**
 * Windows window helpers: a title bar that follows the system light/dark
 * theme (via a DWM attribute), the exe's icon on the window, and a
 * click-through mode.
 */
object WindowsTitleBar {
    /**
     * Read once; off Windows every helper returns at once.
     */
    val supported: Boolean =
        (System.getProperty("os.name") ?: "").startsWith("Windows")

    // Whether the exe's icon has already been set on the window.
    private var iconSet = false
    /**
     * Dark state last applied; null until the first success, so the first call always tries.
     */
    private var applied: Boolean? = null

    /** Sets the exe's own icon on the Compose/AWT window, so Alt-Tab and the
     *  taskbar show the app icon. Only done when running from bag-app.exe;
     *  after one success later calls do nothing. */
    fun setAppIcon(window: Window) {
        if (!supported || iconSet || !window.isDisplayable) return
        try {
            val exe = ProcessHandle.current().info().command().orElse(null) ?: return
            // Only the packaged exe carries the icon; under a JVM launcher the command is
            // java.exe.
            if (!exe.lowercase().endsWith("bag-app.exe")) return
            val large = arrayOfNulls<Pointer>(1)
            val small = arrayOfNulls<Pointer>(1)
            val sh = shell ?: return
            val u = u32 ?: return
            // Asks for one icon of each size from index 0; a result of zero or less means none was
            // found.
            val n = sh.ExtractIconExW(WString(exe), 0, large, small, 1)
            if (n <= 0) return
            val hwnd = WinDef.HWND(Native.getWindowPointer(window))
            large[0]?.let {
                // Setting the class icon as well as sending WM_SETICON covers windows that read
                // either source.
                u.SetClassLongPtrW(hwnd, GCLP_HICON, it)
                u.SendMessageW(hwnd, WM_SETICON, Pointer.createConstant(ICON_BIG), it)
            }
            small[0]?.let {
                u.SetClassLongPtrW(hwnd, GCLP_HICONSM, it)
                u.SendMessageW(hwnd, WM_SETICON, Pointer.createConstant(ICON_SMALL), it)
            }
            iconSet = true
        } catch (_: Throwable) {
            // ignored; a later call tries again
        }
    }

    /**
     * AppsUseLightTheme is 0 for dark; a missing key or read failure counts as light.
     */
    fun systemDark(): Boolean = try {
        Advapi32Util.registryGetIntValue(
            WinReg.HKEY_CURRENT_USER,
            "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
            "AppsUseLightTheme",
        ) == 0
    } catch (_: Throwable) {
        false
    }

    /** Makes the caption follow the system theme; does nothing when already applied. */
    fun apply(window: Window) {
        if (!supported || !window.isDisplayable) return
        val dark = systemDark()
        // Skips the DWM call and repaint when the theme has not changed since the last success.
        if (applied == dark) return
        val api = dwm ?: return
        try {
            val hwnd = WinDef.HWND(Native.getWindowPointer(window))
            val v = IntByReference(if (dark) 1 else 0)
            // Size 4 is the byte size of the Int; only a zero (S_OK) result is recorded, so
            // failures retry.
            if (api.DwmSetWindowAttribute(hwnd, DWMWA_USE_IMMERSIVE_DARK, v, 4) == 0) {
                applied = dark
                // Repaint the frame with the new caption color.
                User32.INSTANCE.SetWindowPos(hwnd, null, 0, 0, 0, 0, 0x0027)
            }
        } catch (_: Throwable) {
            // ignored; a later call tries again
        }
    }

    /**
     * Makes the window ignore the mouse, never take focus, stay on top and
     * stay out of Alt-Tab and the taskbar.
     */
    fun clickThrough(window: Window) {
        if (!supported || !window.isDisplayable) return
        try {
            val hwnd = WinDef.HWND(Native.getWindowPointer(window))
            val u = User32.INSTANCE
            // ORs into the existing extended style so the flags the window already has are kept.
            val ex = u.GetWindowLong(hwnd, WinUser.GWL_EXSTYLE)
            u.SetWindowLong(
                hwnd,
                WinUser.GWL_EXSTYLE,
                // WS_EX_LAYERED | WS_EX_TRANSPARENT | WS_EX_TOOLWINDOW | WS_EX_NOACTIVATE | WS_EX_TOPMOST
                ex or 0x00080000 or 0x00000020 or 0x00000080 or
                    0x08000000 or 0x00000008,
            )
            // HWND -1 is HWND_TOPMOST; the flags keep size and position, skip activation and apply
            // the frame change.
            u.SetWindowPos(
                hwnd,
                com.sun.jna.platform.win32.WinDef.HWND(
                    com.sun.jna.Pointer.createConstant(-1),
                ),
                0, 0, 0, 0, 0x0001 or 0x0002 or 0x0010 or 0x0020,
            )
        } catch (_: Throwable) {
            // ignored; a later call tries again
        }
    }

    private const val GCLP_HICON = -14
    private const val GCLP_HICONSM = -34
    private const val WM_SETICON = 0x0080
    private const val ICON_SMALL = 0
    private const val ICON_BIG = 1
    private const val DWMWA_USE_IMMERSIVE_DARK = 20

    private interface Dwm : StdCallLibrary {
        fun DwmSetWindowAttribute(
            hwnd: WinDef.HWND,
            attr: Int,
            value: IntByReference,
            size: Int,
        ): Int
    }

    private interface Shell : StdCallLibrary {
        fun ExtractIconExW(
            file: WString,
            index: Int,
            large: Array<Pointer?>,
            small: Array<Pointer?>,
            n: Int,
        ): Int
    }

    private interface U32 : StdCallLibrary {
        fun SetClassLongPtrW(hwnd: WinDef.HWND, index: Int, value: Pointer?): Pointer?
        fun SendMessageW(
            hwnd: WinDef.HWND,
            msg: Int,
            wParam: Pointer?,
            lParam: Pointer?,
        ): Pointer?
    }

    private val u32: U32? by lazy {
        try {
            Native.load("user32", U32::class.java)
        } catch (_: Throwable) {
            null
        }
    }

    private val shell: Shell? by lazy {
        try {
            Native.load("shell32", Shell::class.java)
        } catch (_: Throwable) {
            null
        }
    }

    private val dwm: Dwm? by lazy {
        try {
            // DEFAULT_OPTIONS gives the W32 type mappers; a failed load leaves null and theming is
            // skipped.
            Native.load("dwmapi", Dwm::class.java, W32APIOptions.DEFAULT_OPTIONS)
        } catch (_: Throwable) {
            null
        }
    }
}
