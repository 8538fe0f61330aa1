package ovh.devcraft.smo.presentation

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

import ovh.devcraft.smo.domain.PeerCursorContext

// Merges the flows of all peer contexts with the elected sink and emits the resulting RemotePeers.
internal suspend fun FlowCollector<RemotePeers>.transformRemotePeers(
    model: MainScreenModel,
    contexts: List<PeerCursorContext>,
): Unit =
    (if (contexts.isEmpty()) flowOf(RemotePeers())
    else combine(contexts.map(model::asCombinedFlow), transform = ::remotePeersCombine)
        .combine(model.webrtcMeshController.electedSinkFlow) { remotePeers, electedSinkUuid ->
            remotePeers.copy(uuidSink = electedSinkUuid)
        })
        .let { flow -> emitAll(flow) }
