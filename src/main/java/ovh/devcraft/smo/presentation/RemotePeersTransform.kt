package ovh.devcraft.smo.presentation

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

import ovh.devcraft.smo.domain.PeerCursorContext

// Merges the flows of all peer contexts with the elected sink and emits the resulting RemotePeers.
internal suspend fun FlowCollector<RemotePeers>.transformRemotePeers(
    model: MainScreenModel,
    contexts: List<PeerCursorContext>,
): Unit =
    (if (contexts.isEmpty()) flowOf(RemotePeers())
    else CombinedRemotePeersFlow(contexts.map { context -> with(model) { context.asCombinedFlow() } }.toTypedArray())
        .map { peerWithRttList -> RemotePeers(peerWithRttList) })
        // Also without any remote peer, so a lone peer sees its own election.
        .combine(model.webrtcMeshController.electedSinkFlow) { remotePeers, electedSinkUuid ->
            remotePeers.copy(uuidSink = electedSinkUuid)
        }
        .let { flow -> emitAll(flow) }
