/*
 * Carries one keyboard event: its key text, modifier text, and press-or-release state.
 */
package ovh.devcraft.desktop.nativehooks

data class KeyEvent(val keyEventText: String, val keyEventModifiers: String, val isPressed: Boolean)
