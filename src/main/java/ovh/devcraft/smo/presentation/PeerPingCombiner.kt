/*
 * Pairs a peer with a ping result without changing either one.
 */
package ovh.devcraft.smo.presentation

import ovh.devcraft.smo.data.webrtc.PingResult
import ovh.devcraft.webrtc.coopcursors.Peer

class PeerPingCombiner {
    suspend operator fun invoke(peer: Peer, ping: PingResult) = peer to ping
}
