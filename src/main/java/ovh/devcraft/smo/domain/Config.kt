package ovh.devcraft.smo.domain

import kotlinx.serialization.Serializable

/**
 * The program's saved settings (config.json in the config folder).
 */
@Serializable
data class Config(
    val username: String = "",
    val color: Int = 0xFFFE8019.toInt(),
    val shortcuts: List<Shortcut> = listOf(
        Shortcut(Shortcut.OVERLAY_TOGGLE, Shortcut.DEFAULT_OVERLAY_TOGGLE),
        Shortcut(Shortcut.SHORT_OVERLAY_TOGGLE, Shortcut.DEFAULT_SHORT_OVERLAY_TOGGLE),
        Shortcut(Shortcut.OWN_CURSOR_TX_TOGGLE, Shortcut.DEFAULT_OWN_CURSOR_TX_TOGGLE),
        Shortcut(Shortcut.CLICK_SENDING_TOGGLE, Shortcut.DEFAULT_CLICK_SENDING_TOGGLE),
    ),
) {
    private fun combo(name: String, default: String) = shortcuts.firstOrNull { it.name == name }?.keyCombo ?: default

    val overlayToggleShortcut get() = combo(Shortcut.OVERLAY_TOGGLE, Shortcut.DEFAULT_OVERLAY_TOGGLE)
    val shortOverlayToggleShortcut get() = combo(Shortcut.SHORT_OVERLAY_TOGGLE, Shortcut.DEFAULT_SHORT_OVERLAY_TOGGLE)
    val ownCursorTxToggleShortcut get() = combo(Shortcut.OWN_CURSOR_TX_TOGGLE, Shortcut.DEFAULT_OWN_CURSOR_TX_TOGGLE)
    val clickSendingToggleShortcut get() = combo(Shortcut.CLICK_SENDING_TOGGLE, Shortcut.DEFAULT_CLICK_SENDING_TOGGLE)
}
