package ovh.devcraft.smo.data.webrtc

import kotlinx.coroutines.flow.MutableStateFlow
import ovh.devcraft.desktop.log.Log
import ovh.devcraft.desktop.webrtc.mesh.PeerConnectionState
import ovh.devcraft.smo.domain.PeerCursorContext
import ovh.devcraft.webrtc.coopcursors.Peer

/** Merge current peer cursor contexts with new peer connection states.
 *
 *  Contexts for unseen peers in the SCAN result are created.
 */
internal fun mergePeerContexts(
    currentContexts: List<PeerCursorContext>,
    newStatesMap: Map<String, PeerConnectionState>
): List<PeerCursorContext> {
    // Example: current {a,b}, scan {b: connected, c: connected, d: gone} keeps b, removes a, adds
    // c, and d is never created.
    val currentContextIds = currentContexts.map { it.uuid }.toSet()
    val newStateIds = newStatesMap.keys

    // Peers present in the new scan that are not in a terminal state
    val peersToAddOrKeepIds = newStateIds.filter { peerId ->
        newStatesMap[peerId] !in WebRTCMeshController.PEER_GONE_STATES
    }.toSet()

    // Find peers to remove: present in currentContexts but absent from new scan, or in terminal state
    val peersToRemoveIds = currentContextIds - peersToAddOrKeepIds

    // Surviving contexts keep their existing order and state; only removed peers are dropped.
    val updatedContexts = currentContexts.filterNot { it.uuid in peersToRemoveIds }

    // Ensure contexts for all kept peers in the scan are present
    // Or just peers not present yet in currentContexts
    val existingIdsInUpdated = updatedContexts.map { it.uuid }.toSet()
    // A peer already having a context is not recreated, which keeps its existing flow and label.
    val newPeersWithoutContextIds = peersToAddOrKeepIds.filter { it !in existingIdsInUpdated }
    val newContexts = newPeersWithoutContextIds.map { newPeerId ->
        if (WebRTCMeshController.VERBOSE.value) Log.d("Creating PeerCursorContext for newly detected peer via scan: $newPeerId")
        // Placeholder label shown until real peer details replace it.
        PeerCursorContext(MutableStateFlow(Peer(uuid = newPeerId, name = "Connecting...")))
    }

    // Combine remaining existing contexts with newly created contexts
    return updatedContexts + newContexts
}
