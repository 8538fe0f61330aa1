/*
 * Data-channel message, serialized under the name "CursorPos", carrying a cursor position and peer
 * id.
 */
package ovh.devcraft.webrtc.coopcursors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("CursorPos")
data class CursorMessage(val x: Int, val y: Int, val uuidPeer: String) : DataChannelMessage
