package ovh.devcraft.smo.data.input

import ovh.devcraft.desktop.cursorpoller.CursorPosition
import ovh.devcraft.webrtc.coopcursors.CursorMessage

/**
 * Convert this CursorPosition to a CursorMessage for transmission.
 *
 * @param uuid The participant UUID
 */
fun CursorPosition.toCursorMessage(uuid: String): CursorMessage {
    // Field order is x, y, then the participant UUID; only the coordinates and uuid are carried
    // over.
    return CursorMessage(this.x, this.y, uuid)
}
