/*
 * Sends the local peer to every connection as an UpdatePeerMessage each time a value is emitted,
 * with no filtering of duplicate values.
 */
package ovh.devcraft.smo.data.webrtc

import kotlinx.coroutines.flow.FlowCollector

import ovh.devcraft.webrtc.coopcursors.Peer
import ovh.devcraft.webrtc.coopcursors.UpdatePeerMessage

internal class LocalPeerBroadcaster(private val controller: WebRTCMeshController) : FlowCollector<Peer> {
    override suspend fun emit(localPeer: Peer) {
        controller.webRTCMeshManager.broadcastMessage(
            UpdatePeerMessage(localPeer)
        )
    }
}
