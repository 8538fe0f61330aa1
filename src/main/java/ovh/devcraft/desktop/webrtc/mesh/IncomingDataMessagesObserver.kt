/*
 * Suspends, relaying each incoming data message of one connection to the manager tagged with that
 * peer id.
 */
package ovh.devcraft.desktop.webrtc.mesh

internal suspend fun WebRTCMeshManager.observeIncomingDataMessages(
    connection: ManagedPeerConnection,
    remotePeerId: String
) =
    connection.incomingDataMessages.collect(IncomingDataMessageCollector(remotePeerId, this))
