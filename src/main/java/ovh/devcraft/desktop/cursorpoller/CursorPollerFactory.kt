/*
 * Returns the cursor poller for the running operating system. Windows and Linux each get a shared
 * singleton poller.
 */
package ovh.devcraft.desktop.cursorpoller

import ovh.devcraft.desktop.cursorpoller.win32.CursorPollerWin32
import ovh.devcraft.desktop.cursorpoller.x11.CursorPollerX11
import ovh.devcraft.desktop.platforms.Platforms

object CursorPollerFactory {
    fun getCursorPoller(): CursorPollerInterface {
        return when (Platforms.currentOperatingSystem) {
            // Throws on every call, so a caller on macOS gets no poller.
            Platforms.OS.MACOS -> throw UnsupportedOperationException("No macos support")
            Platforms.OS.WINDOWS -> CursorPollerWin32
            Platforms.OS.LINUX -> CursorPollerX11
        }
    }
}
