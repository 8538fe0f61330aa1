/*
 * Wraps each remote peer set in a RemotePeersChanged result and sends it on the model's result
 * channel.
 */
package ovh.devcraft.smo.presentation

import kotlinx.coroutines.flow.FlowCollector

class RemotePeersCollector(private val model: MainScreenModel) : FlowCollector<RemotePeers> {
    override suspend fun emit(value: RemotePeers) {
        model.screenModelResultChannel.send(MainScreenModelResult.RemotePeersChanged(value))
    }

}
