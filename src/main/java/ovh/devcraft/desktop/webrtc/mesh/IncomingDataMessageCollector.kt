/*
 * Forwards each message received from one peer into the manager's shared incoming-message flow,
 * paired with the sender's id.
 */
package ovh.devcraft.desktop.webrtc.mesh

import kotlinx.coroutines.flow.FlowCollector

import ovh.devcraft.desktop.log.Log
import ovh.devcraft.webrtc.coopcursors.DataChannelMessage

/** Collector for Incoming Data Messages from a peer */
internal class IncomingDataMessageCollector(
    private val remotePeerId: String,
    private val manager: WebRTCMeshManager
) : FlowCollector<DataChannelMessage> {
    override suspend fun emit(value: DataChannelMessage) {
        // The verbose flag is read on every message, so toggling it takes effect without
        // recreating the collector.
        if (WebRTCMeshManager.VERBOSE.value)
            Log.d("WebRTCMeshManager: Received  $value from $remotePeerId:")
        // The pair keeps each message's origin in a flow shared by all peers.
        manager._incomingDataMessages.emit(remotePeerId to value)
    }
}
