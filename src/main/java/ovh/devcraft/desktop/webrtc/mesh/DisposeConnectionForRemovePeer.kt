/*
 * Private helper that passes one managed peer connection straight to dispose.
 */
package ovh.devcraft.desktop.webrtc.mesh

private fun disposeConnectionForRemovePeer(connection: ManagedPeerConnection) = connection.dispose()
