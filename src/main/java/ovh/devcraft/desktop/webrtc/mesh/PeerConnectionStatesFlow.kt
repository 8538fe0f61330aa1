package ovh.devcraft.desktop.webrtc.mesh

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest

/** Returns a flow combining the states of a map of peer connections. */
fun WebRTCMeshManager.peerConnectionStates(): Flow<Map<String, PeerConnectionState>> =
    connections.flatMapLatest { connectionsMap ->
        combine(
            *connectionsMap.values.map { it.peerConnectionState }.toTypedArray(),
        ) { states ->
            connectionsMap.keys.take(states.size).mapIndexed { index, peerId ->
                peerId to states[index].toPeerConnectionState()
            }.toMap()
        }
    }
