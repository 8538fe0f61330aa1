package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.RTCPeerConnectionState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

/** Returns a flow combining the states of a map of peer connections. */
fun WebRTCMeshManager.peerConnectionStates(): Flow<Map<String, PeerConnectionState>> =
    connections.flatMapLatest { connectionsMap ->
        // combine over no flows never emits, so an empty map gets its own flow.
        if (connectionsMap.isEmpty()) return@flatMapLatest flowOf(emptyMap())
        combine(
            *connectionsMap.values.map { it.peerConnectionState }.toTypedArray(),
        ) { states ->
            connectionsMap.keys.take(states.size).mapIndexed { index, peerId ->
                peerId to states[index].toPeerConnectionState()
            }.toMap()
        }
    }

/**
 * Combines the given state flows, taken in the order of the map's values, into one map of peer id
 * to state.
 */
internal fun combinedPeerConnectionStates(
    stateFlows: Array<out Flow<RTCPeerConnectionState>>,
    connectionsMap: Map<String, ManagedPeerConnection>,
): Flow<Map<String, PeerConnectionState>> =
    combine(*stateFlows) { states ->
        connectionsMap.keys.zip(states.map { it.toPeerConnectionState() }).toMap()
    }
