package ovh.devcraft.desktop.webrtc.mesh

import kotlinx.coroutines.flow.FlowCollector

import ovh.devcraft.desktop.log.Log
import ovh.devcraft.smo.FeatureState

/** Collector for Signaling Connection State changes */
internal class SignalingStateCollector(
    private val manager: WebRTCMeshManager,
    private val localPeerId: String
) : FlowCollector<FeatureState> {
    /**
     * Reacts only to signaling transitions and the current manager state; each branch checks that
     * state first, so repeated or out-of-order events leave it unchanged.
     */
    override suspend fun emit(value: FeatureState) {
        Log.d("WebRTCMeshManager: Signaling connection state: $value (Manager state: ${manager._managerState.value})")
        when (value) {
            FeatureState.ENABLED -> {
                // The CAS only moves CONNECTING to CONNECTED, and only then does the listener
                // start; from DISCONNECTED (signaling back after a drop) the state stays until
                // Connect.
                if (manager._managerState.compareAndSet(
                        MeshState.CONNECTING,
                        MeshState.CONNECTED
                    )) { // Try to set CONNECTED
                    Log.d("WebRTCMeshManager: Signaling connected, manager is operational.")
                    // Start listening for signaling messages
                    manager.currentRoomUuid?.let { roomUuid ->
                        manager.startSignalingListener(localPeerId, roomUuid)
                    }
                } else if (manager._managerState.value == MeshState.CONNECTED) {
                    // Already connected, maybe a re-connection or redundant event
                    Log.d("WebRTCMeshManager: Signaling state became ENABLED while already CONNECTED (reconnect?). No state change needed.")
                }
            }

            FeatureState.DISABLED, FeatureState.DISABLING -> {
                if (manager._managerState.value == MeshState.CONNECTED || manager._managerState.value == MeshState.DISCONNECTING) {
                    Log.w("WebRTCMeshManager: Signaling disconnected. Setting manager state to DISCONNECTED.")
                    // State is set before teardown, so anything observing the manager state sees
                    // DISCONNECTED while peers are still being removed.
                    manager._managerState.value = MeshState.DISCONNECTED
                    manager.stopSignalingListener()
                    manager.removeAllPeers("Signaling disconnected")
                } else if (manager._managerState.value == MeshState.CONNECTING) {
                    // A drop during CONNECTING keeps the state, so a later ENABLED can still
                    // complete the connection.
                    Log.w("WebRTCMeshManager: Signaling state became $value while CONNECTING. Waiting for ENABLED.")
                }
            }

            FeatureState.ENABLING -> {
                // Only DISCONNECTED or ERROR move to CONNECTING; in any other state an ENABLING
                // event is ignored.
                if (manager._managerState.value == MeshState.DISCONNECTED || manager._managerState.value == MeshState.ERROR) {
                    manager._managerState.value = MeshState.CONNECTING
                }
            }
        }
    }
}
