/*
 * Applies each feature state to the main screen model: every state rewrites the overlay toggle
 * fields of model.state, and the settled ENABLED and DISABLED states also switch cursor-position
 * sending on the mesh controller. The two transitional states turn the next-display button off;
 * ENABLING keeps the toggle's enabled flag unchanged.
 */
package ovh.devcraft.smo.presentation

import kotlinx.coroutines.flow.FlowCollector
import ovh.devcraft.desktop.webrtc.mesh.MeshState
import ovh.devcraft.smo.FeatureState

class FeatureStateCollector(private val model: MainScreenModel) : FlowCollector<FeatureState> {
    override suspend fun emit(value: FeatureState) {
        when (value) {
            FeatureState.ENABLING -> {
                model.state = model.state.copy(
                    toggleOverlayButtonState = CursorsOverlayButtonState.REQUEST_VISIBLE,
                    overlayToNextDisplayButtonEnabled = false
                )
            }

            // The toggle stays disabled until a DISABLED value re-enables it.
            FeatureState.DISABLING -> {
                model.state = model.state.copy(
                    toggleOverlayButtonState = CursorsOverlayButtonState.REQUEST_INVISBLE,
                    toggleOverlayButtonEnabled = false,
                    overlayToNextDisplayButtonEnabled = false
                )
            }

            FeatureState.ENABLED -> {
                model.state = model.state.copy(
                    toggleOverlayButtonState = CursorsOverlayButtonState.VISIBLE,
                    toggleOverlayButtonEnabled = true
                )
                // With a single display the next-display flag keeps its previous value instead of
                // being set.
                if (model.displayManager.listConnectedDisplays().size > 1)
                    model.state = model.state.copy(overlayToNextDisplayButtonEnabled = true)
                // Cursor sending is switched only while the mesh is connected; otherwise the flag
                // is left as it is.
                if (model.webrtcMeshController.meshState.value == MeshState.CONNECTED) {
                    model.webrtcMeshController.sendCursorPosition.value = true
                }
            }

            FeatureState.DISABLED -> {
                model.state = model.state.copy(
                    toggleOverlayButtonState = CursorsOverlayButtonState.INVISIBLE,
                    toggleOverlayButtonEnabled = true
                )
                if (model.webrtcMeshController.meshState.value == MeshState.CONNECTED) {
                    model.webrtcMeshController.sendCursorPosition.value = false
                }
            }
        }
    }

}
