package ovh.devcraft.desktop.cursorpoller.x11

import androidx.compose.ui.awt.ComposeWindow

import ovh.devcraft.desktop.clickthrough.ClickThroughWindowInterface

object ClickThroughWindowX11 : ClickThroughWindowInterface {
    /**
     * Leaves the window unchanged whichever state is requested.
     */
    override fun makeWindowClickThrough(composeWindow: ComposeWindow, isClickThrough: Boolean) {
        // No-op on X11
    }
}
