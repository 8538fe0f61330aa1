package ovh.devcraft.desktop.cursorpoller

import java.time.Instant

/**
 * Cursor position class
 * @param timestamp Time the position was read
 */
data class CursorPosition(
    val x: Int,
    val y: Int,
    val timestamp: Instant = Instant.now()
)
