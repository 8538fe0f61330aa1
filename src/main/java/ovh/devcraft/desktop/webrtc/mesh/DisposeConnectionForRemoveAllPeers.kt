/*
 * Private helper that passes one managed peer connection to its dispose call.
 */
package ovh.devcraft.desktop.webrtc.mesh

private fun disposeConnectionForRemoveAllPeers(connection: ManagedPeerConnection) = connection.dispose()
