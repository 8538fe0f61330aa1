package ovh.devcraft.smo.data.webrtc

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ovh.devcraft.desktop.log.Log
import ovh.devcraft.smo.domain.PeerCursorContext
import ovh.devcraft.webrtc.coopcursors.Peer

/** Collector for elected sink state.
 *
 * This is used in the collect blocks.
 *
 * It listens for changes in elected sink flow and clears state if elected sink disappears from receivedPeers.
 */
internal class ElectedSinkCollector(
    private val controller: WebRTCMeshController,
) : FlowCollector<List<PeerCursorContext>> {
    /**
     * Runs once per emitted peer list; an empty list clears any remote sink, while a null sink is
     * left untouched.
     */
    override suspend fun emit(currentPeersList: List<PeerCursorContext>) {
        val currentPeerIds = currentPeersList.map { it.uuid }.toSet()

        // The local peer never appears in the received peers list, so it is excluded here;
        // otherwise a locally elected sink would be cleared on every emission.
        if (controller.electedSinkFlow.value != null &&
            controller.electedSinkFlow.value !in currentPeerIds &&
            controller.electedSinkFlow.value != controller.localPeerRepository.localPeerFlow.value.uuid
        ) {
            Log.w("Elected sink ${controller.electedSinkFlow.value} disappeared from receivedPeers. Clearing sink state.")
            controller.electedSinkFlow.update { null }
        }
    }
}
