/*
 * Data-channel message, serialized under the name "Click", carrying click coordinates, button and
 * peer id.
 */
package ovh.devcraft.webrtc.coopcursors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("Click")
data class ClickMessage(val x: Int, val y: Int, val button: Int, val uuidPeer: String) : DataChannelMessage
