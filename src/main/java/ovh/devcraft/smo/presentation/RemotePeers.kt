/*
 * Holds remote peers, each paired with an Int, and a nullable sink uuid.
 */
package ovh.devcraft.smo.presentation

import kotlin.Pair
import ovh.devcraft.webrtc.coopcursors.Peer

data class RemotePeers(
    val peers: List<Pair<Peer, Int>> = listOf(),
    val uuidSink: String? = null,
)
