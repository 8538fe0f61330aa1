package ovh.devcraft.desktop.webrtc.mesh

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import ovh.devcraft.desktop.log.Log
import ovh.devcraft.webrtc.signaling.RoomMessage

/**
 * Filters signaling traffic down to messages for this room and local peer, then routes each one to
 * the matching peer connection.
 */
internal class SignalingMessageCollector(
    private val currentRoom: String,
    private val currentLocalId: String,
    private val launchScope: CoroutineScope,
    private val meshManager: WebRTCMeshManager,
) : FlowCollector<RoomMessage> {
    override suspend fun emit(value: RoomMessage) {
        val (remoteId, message) = when (value) {
            is RoomMessage.TargetedRoomMessage -> {
                // Targeted messages are kept only if they are in this room, addressed to us, and
                // not our own echo.
                if (value.room != currentRoom || value.to != currentLocalId || value.from == currentLocalId) {
                    return
                }
                // If it's for our room and from another peer, handle it
                value.from to value
            }

            is RoomMessage.NewPeer -> {
                if (value.room == currentRoom && value.from != currentLocalId) {
                    if (WebRTCMeshManager.VERBOSE.value) {
                        Log.d("WebRTCMeshManager: Received NewPeer from ${value.from}.")
                    }
                    // Adding the peer is launched separately so that slow connection setup never
                    // blocks collection of later signaling messages.
                    launchScope.launch {
                        meshManager.addPeer(value.from)
                    }
                }
                // NewPeer is fully handled here and never reaches the routing below.
                return
            }

            is RoomMessage.PeerLeft -> {
                if (value.room != currentRoom || value.from == currentLocalId) {
                    return
                }
                value.from to value
            }

            else -> return
        }

        // remoteId is always the sender of the message; our own messages were filtered out above.
        when (message) {
            is RoomMessage.RoomSDP -> {
                // Handle offers from new peers, or route to existing connection
                if (message.typeSDP == "OFFER" && !meshManager._peerConnections.value.containsKey(remoteId)) {
                    if (WebRTCMeshManager.VERBOSE.value) {
                        Log.d("WebRTCMeshManager: Received offer from new peer $remoteId, creating connection.")
                    }
                    // Need a factory to create the connection - use the factory from the MeshManager
                    if (meshManager.peerConnectionFactory == null) {
                        Log.e("WebRTCMeshManager: Cannot handle offer from $remoteId, PeerConnectionFactory is null.")
                        meshManager._managerState.value = MeshState.ERROR
                        meshManager._errorFlow.tryEmit(IllegalStateException("PeerConnectionFactory is null when handling offer"))
                        return
                    } else {
                        val newPeerConnection =
                            ManagedPeerConnection(
                                localPeerId = currentLocalId,
                                remotePeerId = remoteId,
                                signalingClient = meshManager.signalingInterface,
                                rtcConfiguration = meshManager.rtcConfig,
                                factory = meshManager.peerConnectionFactory!!,
                                parentScope = meshManager.scope,
                                roomUuid = currentRoom,
                            )

                        // --- Atomically add the new connection to the state map ---
                        var addedSuccessfully = false
                        // update may run this block more than once under contention, so it only
                        // sets the flag; observing and disposing happen once, after it.
                        meshManager._peerConnections.update { currentMap ->
                            // Double check if it was added between the containsKey check and this update block
                            if (currentMap.containsKey(remoteId)) {
                                addedSuccessfully = false
                                currentMap // Return the existing map
                            } else {
                                addedSuccessfully = true
                                currentMap + (remoteId to newPeerConnection) // Return the new map with the added connection
                            }
                        }
                        // --- End atomic add ---

                        // Pass the offer message *only if* we successfully added the new connection
                        if (addedSuccessfully) {
                            meshManager.observePeerConnection(newPeerConnection)
                            // The offer is handed over after the map update, so the new connection
                            // is already visible when its first signaling happens.
                            newPeerConnection.handleSignalingMessage(message)
                        } else {
                            Log.w("WebRTCMeshManager: Peer $remoteId added concurrently while handling offer, using existing.")
                            // The losing instance is released so that only the connection
                            // stored in the map stays alive.
                            newPeerConnection.dispose() // Dispose the one we just created
                            // If not added, handle the message with the existing connection
                            meshManager._peerConnections.value[remoteId]?.handleSignalingMessage(message)
                        }
                    }
                } else {
                    // Route message (Answer or Offer from existing peer) to the appropriate connection
                    meshManager._peerConnections.value[remoteId]?.handleSignalingMessage(message)
                        ?: Log.w("WebRTCMeshManager: Received SDP for unknown or removed peer $remoteId")
                }
            }

            is RoomMessage.RoomICE -> {
                // ICE for a peer that has no connection is only logged; candidates that arrive
                // before the connection exists are not buffered here.
                meshManager._peerConnections.value[remoteId]?.handleSignalingMessage(message)
                    ?: Log.w("WebRTCMeshManager: Received ICE for unknown or removed peer $remoteId")
            }

            is RoomMessage.PeerLeft -> {
                Log.i("WebRTCMeshManager: Received PeerLeft notification for ${message.from}")
                // message.from equals remoteId here, which was already checked not to be the local
                // id.
                meshManager.removePeer(message.from, "Received PeerLeft from signaling")
            }

            else -> {
                // Other message types are ignored by the mesh
            }
        }
    }
}
