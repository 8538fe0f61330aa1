/*
 * Data-channel message, serialized as SinkRelinquished, carrying the uuidSink string of the sink.
 */
package ovh.devcraft.webrtc.coopcursors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("SinkRelinquished")
data class SinkRelinquished(val uuidSink: String) : DataChannelMessage
