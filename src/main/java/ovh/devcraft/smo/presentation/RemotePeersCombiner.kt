/*
 * Builds a RemotePeers value from the peer-to-RTT list and the elected UUID string.
 */
package ovh.devcraft.smo.presentation

import ovh.devcraft.webrtc.coopcursors.Peer

class RemotePeersCombiner {
    suspend operator fun invoke(peerWithRttList: List<Pair<Peer, Int>>, electedUuid: String) =
        RemotePeers(peerWithRttList, electedUuid)

}
