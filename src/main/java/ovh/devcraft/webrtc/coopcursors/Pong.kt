/*
 * Data-channel message carrying ping and pong epoch timestamps; pongSentAtEpoch is 0 unless set.
 */
package ovh.devcraft.webrtc.coopcursors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("Pong")
@Serializable
data class Pong(
    val pingSentAtEpoch: Long,
    val pingReceivedAtEpoch: Long,
    val pongSentAtEpoch: Long = 0L,
) : DataChannelMessage
