/*
 * Serializable pair of a shortcut name and its key-combo text, with companion constants naming the
 * built-in shortcuts.
 */
package ovh.devcraft.smo.domain

import kotlinx.serialization.Serializable

@Serializable
data class Shortcut(
    val name: String,
    val keyCombo: String,
) {
    companion object {
        /**
         * Each name constant is followed by its DEFAULT_ combo, written as keys joined by " + ".
         */
        const val CLICK_SENDING_TOGGLE = "ToggleClickSending"
        const val DEFAULT_CLICK_SENDING_TOGGLE = "Alt + Shift + X"

        const val OWN_CURSOR_TX_TOGGLE = "ToggleOwnCursorTx"
        const val DEFAULT_OWN_CURSOR_TX_TOGGLE = "Alt + Shift + C"

        const val OVERLAY_TOGGLE = "ToggleOverlay"
        const val DEFAULT_OVERLAY_TOGGLE = "Ctrl + Space"

        const val SHORT_OVERLAY_TOGGLE = "ShortToggleOverlay"
        const val DEFAULT_SHORT_OVERLAY_TOGGLE = "Ctrl + Shift + Space"
    }
}
