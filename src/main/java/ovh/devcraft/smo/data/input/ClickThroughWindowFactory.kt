package ovh.devcraft.smo.data.input

import ovh.devcraft.desktop.clickthrough.ClickThroughWindowInterface
import ovh.devcraft.desktop.platforms.Platforms

/**
 * Factory that provides the appropriate ClickThroughWindow implementation for the current OS.
 */
object ClickThroughWindowFactory {
    /**
     * Returns a platform-appropriate `ClickThroughWindowInterface` implementation.
     */
    fun getClickThroughWindow(): ClickThroughWindowInterface {
        // The when is exhaustive over Platforms.OS, so adding an OS value forces a new branch
        // here.
        return when (Platforms.currentOperatingSystem) {
            Platforms.OS.WINDOWS -> {
                ovh.devcraft.desktop.cursorpoller.win32.ClickThroughWindowWin32
            }

            Platforms.OS.LINUX -> {
                ovh.devcraft.desktop.cursorpoller.x11.ClickThroughWindowX11
            }

            Platforms.OS.MACOS -> {
                // Calling this on macOS throws NotImplementedError instead of returning a window.
                TODO()
            }
        }
    }
}
