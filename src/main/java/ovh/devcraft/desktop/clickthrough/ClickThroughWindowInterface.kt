package ovh.devcraft.desktop.clickthrough

import androidx.compose.ui.awt.ComposeWindow

/**
 * Interface for setting a window as click-through.
 */
interface ClickThroughWindowInterface {
    /**
     * Sets a window as click-through.
     * @param composeWindow The window to make click-through.
     * @param isClickThrough Whether to set the window as click-through.
     */
    fun makeWindowClickThrough(composeWindow: ComposeWindow, isClickThrough: Boolean = true)
}
