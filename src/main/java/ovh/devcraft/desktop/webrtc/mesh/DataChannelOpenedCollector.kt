/*
 * Relays one peer's data-channel-open signal into the manager's shared flow, tagged with that
 * peer's id.
 */
package ovh.devcraft.desktop.webrtc.mesh

import kotlinx.coroutines.flow.FlowCollector

import ovh.devcraft.desktop.log.Log

/** Collector for Data Channel Opened events */
internal class DataChannelOpenedCollector(
    private val remotePeerId: String,
    private val manager: WebRTCMeshManager
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        Log.i("WebRTCMeshManager: Data channel opened for peer $remotePeerId. Emitting signal.")
        // Each Unit event becomes one emission of the id, so repeated opens emit it repeatedly.
        manager._dataChannelOpenedFlow.emit(remotePeerId)
    }
}
