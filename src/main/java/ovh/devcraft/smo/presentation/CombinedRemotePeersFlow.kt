// combineInternal is internal to kotlinx.coroutines
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ovh.devcraft.smo.presentation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal
import ovh.devcraft.smo.data.webrtc.PingResult
import ovh.devcraft.webrtc.coopcursors.Peer

/**
 * Turns one peer-and-ping flow per remote peer into a flow of peer-to-RTT lists, ordered as the
 * flows array.
 */
class CombinedRemotePeersFlow(private val flows: Array<Flow<Pair<Peer, PingResult>>>)
    : Flow<List<Pair<Peer, Int>>> {

    override suspend fun collect(collector: FlowCollector<List<Pair<Peer, Int>>>) {
        // No list is emitted until every flow has produced a value; after that, each emission from
        // any flow yields a list of all the latest values.
        return collector.combineInternal(flows, { arrayOfNulls<Pair<Peer, PingResult>>(flows.size) }) {
            val list = it.toList()
                .map { pair -> pair.first to pair.second.rtt }
            collector.emit(list)
        }
    }

}
