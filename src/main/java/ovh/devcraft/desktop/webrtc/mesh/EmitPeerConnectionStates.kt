/*
 * Sends a collector one flow of peer connection states, built by combining each managed
 * connection's state flow with the connection map.
 */
package ovh.devcraft.desktop.webrtc.mesh

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<Any?>.emitPeerConnectionStates(connectionsMap: Map<String, ManagedPeerConnection>) {
    // With no connections there are no flows to combine, so a single empty map is emitted instead.
    if (connectionsMap.isEmpty()) {
        emitAll(flowOf(emptyMap<String, Any?>()))
        return
    }
    val stateFlows = connectionsMap.values.map { it.peerConnectionState }
    emitAll(combinedPeerConnectionStates(stateFlows.toList().toTypedArray(), connectionsMap))
}
