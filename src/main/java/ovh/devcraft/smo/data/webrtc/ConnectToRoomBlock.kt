/*
 * Joins a room by starting the controller's handlers for incoming messages, the local peer,
 * outgoing cursor positions and clicks (clicks also get the overlay rectangle), pinging and
 * data-channel opening, then launching the mesh connect with the local peer's uuid and the room
 * id.
 */
package ovh.devcraft.smo.data.webrtc

import java.awt.Rectangle
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ovh.devcraft.desktop.cursorpoller.CursorPosition
import ovh.devcraft.desktop.log.Log
import ovh.devcraft.desktop.nativehooks.MouseClickedEvent
import ovh.devcraft.webrtc.coopcursors.Peer

internal fun WebRTCMeshController.connectToRoomBlock(
    roomUuid: String,
    localPeer: Peer,
    cursorPositionFlow: Flow<CursorPosition>,
    clickMessageChannel: Channel<MouseClickedEvent>,
    overlayRectFlow: StateFlow<Rectangle>,
) {
    Log.i("Connecting WebRTCMeshController to room: $roomUuid with peer: ${localPeer.uuid}")

    startCollectingIncomingMessages()

    startWatchingLocalPeer()

    startHandlingOutgoingCursor(cursorPositionFlow)

    startHandlingOutgoingClicks(clickMessageChannel, overlayRectFlow)

    startPinger()

    startListeningForDataChannelOpen()

    // The connect runs in the controller's scope, so this function returns without waiting for the
    // connection to finish.
    scope.launch {
        webRTCMeshManager.connect(localPeer.uuid, roomUuid)
    }
}
