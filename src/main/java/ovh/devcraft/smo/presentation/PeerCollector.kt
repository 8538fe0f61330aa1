/*
 * Stores each emitted peer as the local peer in a copy of the model's screen state.
 */
package ovh.devcraft.smo.presentation

import kotlinx.coroutines.flow.FlowCollector
import ovh.devcraft.webrtc.coopcursors.Peer

class PeerCollector(private val model: MainScreenModel) : FlowCollector<Peer> {
    override suspend fun emit(value: Peer) {
        model.state = model.state.copy(localPeer = value)
    }

}
