/*
 * Ping message tagged "Ping" within DataChannelMessage encoding; receivedAtEpoch becomes zero when
 * omitted.
 */
package ovh.devcraft.webrtc.coopcursors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("Ping")
data class Ping(
    val sentAtEpoch: Long,
    val receivedAtEpoch: Long = 0,
) : DataChannelMessage {
    companion object
}
