/*
 * Data-channel message, serialized as SinkElected, carrying one uuidSink string.
 */
package ovh.devcraft.webrtc.coopcursors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("SinkElected")
data class SinkElected(val uuidSink: String) : DataChannelMessage
