/*
 * Changes native Win32 traits of AWT windows through JNA on Windows: it makes the title bar follow
 * the user's dark or light theme, takes the icon from the packaged executable, and turns a window
 * into a click-through topmost overlay. Each public method first checks the OS flag and whether
 * the window is displayable, because only then does it have a native handle. Native failures are
 * caught and leave the window as it was. Libraries load lazily and are null if loading fails,
 * which makes the calls that need them return early.
 */
package pro.zenridor.bag.desktop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.Window

object WindowsTitleBar {
    /**
     * A missing "os.name" becomes an empty string, so the flag is false.
     */
    val supported = (System.getProperty("os.name") ?: "").startsWith("Windows")

    private interface Dwm : StdCallLibrary {
        fun DwmSetWindowAttribute(hwnd: HWND, attr: Int, value: IntByReference, size: Int): Int
    }

    private val dwm: Dwm? by lazy {
        try {
            Native.load("dwmapi", Dwm::class.java, W32APIOptions.DEFAULT_OPTIONS)
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * null means no theme has been applied yet. The value is shared by the whole object, so after
     * one window succeeds, a later window with the same theme returns early.
     */
    private var applied: Boolean? = null

    /**
     * The registry value 0 means dark. A missing key or a failed read yields false, which is
     * treated as light.
     */
    fun systemDark(): Boolean = try {
        Advapi32Util.registryGetIntValue(
            WinReg.HKEY_CURRENT_USER,
            "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
            "AppsUseLightTheme"
        ) == 0
    } catch (t: Throwable) {
        false
    }

    /** Recolor the native title bar to match the system theme (best effort, cached per state). */
    fun apply(window: Window) {
        if (!supported) return
        // Native.getWindowPointer needs a peer, which exists only for a displayable window.
        if (!window.isDisplayable) return
        val dark = systemDark()
        // For example, if the theme is dark and `applied` is already true, nothing is redone.
        if (applied == dark) return
        val lib = dwm ?: return
        try {
            val hwnd = HWND(Native.getWindowPointer(window))
            // Request immersive dark mode (DWMWA_USE_IMMERSIVE_DARK_MODE = 20), then refresh the frame.
            if (lib.DwmSetWindowAttribute(hwnd, 20, IntByReference(if (dark) 1 else 0), 4) == 0) {
                // The result is cached only when the call returns 0, so a failed call is retried
                // on the next invocation.
                applied = dark
                // SWP_NOSIZE, NOMOVE, NOZORDER and FRAMECHANGED redraw the frame without moving,
                // resizing or reordering the window.
                User32.INSTANCE.SetWindowPos(hwnd, null, 0, 0, 0, 0, 0x0001 or 0x0002 or 0x0004 or 0x0020)
            }
        } catch (t: Throwable) {
            // best-effort
        }
    }

    /**
     * After the first success, every later call returns immediately.
     */
    private var iconSet = false

    private interface Shell : StdCallLibrary {
        fun ExtractIconExW(file: WString, index: Int, large: Array<Pointer?>, small: Array<Pointer?>, n: Int): Int
    }

    private interface U32 : StdCallLibrary {
        fun SetClassLongPtrW(hwnd: HWND, index: Int, value: Pointer?): Pointer?
        fun SendMessageW(hwnd: HWND, msg: Int, wParam: Pointer?, lParam: Pointer?): Pointer?
    }

    private val u32: U32? by lazy { try { Native.load("user32", U32::class.java) } catch (t: Throwable) { null } }
    private val shell: Shell? by lazy { try { Native.load("shell32", Shell::class.java) } catch (t: Throwable) { null } }

    /** Extract the app icon from our own .exe and assign it to the JVM window. */
    fun setAppIcon(window: Window) {
        if (!supported || iconSet) return
        if (!window.isDisplayable) return
        try {
            val exe = ProcessHandle.current().info().command().orElse(null) ?: return
            // The check is case-insensitive, so running on a plain JVM keeps the default icon.
            if (!exe.lowercase().endsWith("bag-app.exe")) return // not the packaged exe, keep default icon
            val large = arrayOfNulls<Pointer>(1)
            val small = arrayOfNulls<Pointer>(1)
            val sh = shell ?: return
            val u = u32 ?: return
            // This asks for one large and one small icon at index 0. A count of zero or less means
            // the executable holds no icon.
            if (sh.ExtractIconExW(WString(exe), 0, large, small, 1) <= 0) return
            val hwnd = HWND(Native.getWindowPointer(window))
            // GCLP_HICON / GCLP_HICONSM replace the class icon; WM_SETICON updates the live window.
            // Set the icon on the window.
            if (large[0] != null) { u.SetClassLongPtrW(hwnd, -14, large[0]); u.SendMessageW(hwnd, 0x0080, Pointer.createConstant(1), large[0]) }
            // This mirrors the large icon, using the small class slot and wParam 0 (ICON_SMALL)
            // instead of 1 (ICON_BIG).
            if (small[0] != null) { u.SetClassLongPtrW(hwnd, -34, small[0]); u.SendMessageW(hwnd, 0x0080, Pointer.createConstant(0), small[0]) }
            iconSet = true
        } catch (t: Throwable) {
            // best-effort
        }
    }

    /** Make the window click-through: mark the HWND transparent-to-input + tool-window
     *  (off taskbar) + no-activate + topmost. */
    fun clickThrough(window: Window) {
        if (!supported || !window.isDisplayable) return
        try {
            val hwnd = HWND(Native.getWindowPointer(window))
            val u = User32.INSTANCE
            // The existing extended style is read so that the OR below adds bits without clearing
            // others.
            val ex = u.GetWindowLong(hwnd, -20) // GWL_EXSTYLE
            // The SetWindowPos that follows uses HWND_TOPMOST with NOSIZE, NOMOVE, NOACTIVATE
            // (0x0010) and FRAMECHANGED.
            u.SetWindowLong(
                hwnd, -20,
                ex or 0x00080000 /* LAYERED */ or 0x00000020 /* TRANSPARENT */ or
                    0x00000080 /* TOOLWINDOW */ or 0x08000000 /* NOACTIVATE */ or 0x00000008 /* TOPMOST */
            )
            // HWND_TOPMOST = (HWND)-1
            u.SetWindowPos(hwnd, HWND(Pointer.createConstant(-1)), 0, 0, 0, 0, 0x0001 or 0x0002 or 0x0010 or 0x0020)
        } catch (t: Throwable) {
            // best-effort
        }
    }
}
