/*
 * Defines the serializable signaling messages within a room: every message names its room and
 * sender, and the SDP and ICE variants also name one recipient.
 */
package ovh.devcraft.webrtc.signaling

import kotlinx.serialization.Serializable

@Serializable
sealed interface RoomMessage {
    val room: String
    val from: String

    @Serializable
    data class NewPeer(override val room: String, override val from: String) : RoomMessage

    @Serializable
    data class PeerLeft(override val room: String, override val from: String) : RoomMessage

    @Serializable
    data class Ping(override val room: String, override val from: String) : RoomMessage

    /**
     * Subtypes add a recipient id in to, which NewPeer, PeerLeft and Ping lack.
     */
    sealed interface TargetedRoomMessage : RoomMessage {
        val to: String
    }

    @Serializable
    data class RoomSDP(
        override val room: String,
        override val from: String,
        override val to: String,
        val typeSDP: String,
        val data: String,
    ) : TargetedRoomMessage

    /**
     * Because serverUrl has a default, kotlinx.serialization accepts input that omits it and fills
     * in null.
     */
    @Serializable
    data class RoomICE(
        override val room: String,
        override val from: String,
        override val to: String,
        val candidate: String?,
        val serverUrl: String? = null,
        val sdpMid: String,
        val sdpMLineIndex: Int,
    ) : TargetedRoomMessage
}
