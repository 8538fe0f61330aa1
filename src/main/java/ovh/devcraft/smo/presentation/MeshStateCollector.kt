/*
 * Turns each mesh state into a screen result through the model's converter and sends it on the
 * result channel.
 */
package ovh.devcraft.smo.presentation

import kotlinx.coroutines.flow.FlowCollector
import ovh.devcraft.desktop.webrtc.mesh.MeshState

class MeshStateCollector(private val model: MainScreenModel) : FlowCollector<MeshState> {
    override suspend fun emit(value: MeshState) {
        model.screenModelResultChannel.send(with(model) { value.toMainScreenModelResult() })
    }

}
