/*
 * Defines the signaling channel the mesh needs: connection status as a StateFlow, incoming room
 * messages as a SharedFlow, and suspending calls to send, connect and disconnect.
 */
package ovh.devcraft.desktop.webrtc.mesh

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import ovh.devcraft.smo.FeatureState
import ovh.devcraft.webrtc.signaling.RoomMessage

interface SignalingClientInterface {

    val connectionState: StateFlow<FeatureState>
    val messagesReceived: SharedFlow<RoomMessage>
    suspend fun sendMessage(roomMessage: RoomMessage)
    suspend fun connectAndManageReconnections(roomUuid: String, peerUuid: String, onInitialSignalisationConnected: suspend () -> Unit)
    suspend fun disconnectClient()
}
