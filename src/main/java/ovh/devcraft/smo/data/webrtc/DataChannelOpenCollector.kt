/*
 * When a data channel to a remote peer opens, sends that peer the local peer's info. If the local
 * peer is the currently elected sink, it also announces that election again.
 */
package ovh.devcraft.smo.data.webrtc

import kotlinx.coroutines.flow.FlowCollector

import ovh.devcraft.desktop.log.Log
import ovh.devcraft.webrtc.coopcursors.SinkElected
import ovh.devcraft.webrtc.coopcursors.UpdatePeerMessage

internal class DataChannelOpenCollector(
    private val controller: WebRTCMeshController
    ) : FlowCollector<String> {
    override suspend fun emit(remotePeerId: String) {
        Log.i("DataChannel opened for $remotePeerId. Sending initial UpdatePeerMessage.")

        val localPeer = controller.localPeerRepository.localPeerFlow.value

        // Send my info to the peer
        val greetingsMessage = UpdatePeerMessage(localPeer)
        controller.webRTCMeshManager.sendMessage(remotePeerId, greetingsMessage)

        //  Is the SINK supposed to be the local peer?
        if (controller.electedSinkFlow.value == localPeer.uuid) {
            val sinkMessage = SinkElected(localPeer.uuid)
            // This is a broadcast rather than sendMessage, so every open connection gets the
            // election again, not only the newly opened one.
            controller.webRTCMeshManager.broadcastMessage(sinkMessage)
        }
    }
}
