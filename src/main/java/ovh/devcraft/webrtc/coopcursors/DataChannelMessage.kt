/*
 * Sealed serializable root for data channel messages; Ping implements it, so it is encoded
 * polymorphically.
 */
package ovh.devcraft.webrtc.coopcursors

import kotlinx.serialization.Serializable

@Serializable
sealed interface DataChannelMessage {

    companion object
}
