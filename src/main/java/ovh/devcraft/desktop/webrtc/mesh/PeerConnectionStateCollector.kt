/*
 * Watches one peer connection's state changes, logging each and asking the manager to remove the
 * peer once it has failed or closed.
 */
package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.RTCPeerConnectionState

import kotlinx.coroutines.flow.FlowCollector

import ovh.devcraft.desktop.log.Log

/** Collector for Peer Connection State changes */
internal class PeerConnectionStateCollector(
    private val remotePeerId: String,
    private val manager: WebRTCMeshManager
) : FlowCollector<RTCPeerConnectionState> {
    override suspend fun emit(value: RTCPeerConnectionState) {
        Log.d("WebRTCMeshManager: Peer $remotePeerId state: $value")
        // Other states such as DISCONNECTED are only logged, so a temporarily dropped connection
        // keeps its peer entry.
        if (value == RTCPeerConnectionState.FAILED || value == RTCPeerConnectionState.CLOSED) {
            manager.removePeer(remotePeerId, "Connection state became $value")
        }
    }
}
