/*
 * Single-instance data-channel message with no fields, serialized as SinkElectionStarted.
 */
package ovh.devcraft.webrtc.coopcursors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("SinkElectionStarted")
data object SinkElectionStarted : DataChannelMessage
