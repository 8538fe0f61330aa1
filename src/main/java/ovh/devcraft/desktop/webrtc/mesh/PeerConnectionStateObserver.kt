/*
 * Suspends, feeding one connection's state changes to a collector that removes the peer on failure
 * or close.
 */
package ovh.devcraft.desktop.webrtc.mesh

internal suspend fun WebRTCMeshManager.observePeerConnectionState(
    connection: ManagedPeerConnection, remotePeerId: String
) =
    connection.peerConnectionState.collect(PeerConnectionStateCollector(remotePeerId, this))
