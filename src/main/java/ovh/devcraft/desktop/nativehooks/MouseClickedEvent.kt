/*
 * Holds one mouse click's x and y position and which button was clicked.
 */
package ovh.devcraft.desktop.nativehooks

import ovh.devcraft.shared.input.MouseButton

data class MouseClickedEvent(val x: Int, val y: Int, val button: MouseButton)
