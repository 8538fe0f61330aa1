/*
 * Suspends, forwarding each data-channel-open event of one connection to the manager under that
 * peer id.
 */
package ovh.devcraft.desktop.webrtc.mesh

internal suspend fun WebRTCMeshManager.observeDataChannelOpen(
    connection: ManagedPeerConnection,
    remotePeerId: String
) =
    connection.onDataChannelOpen.collect(DataChannelOpenedCollector(remotePeerId, this))
