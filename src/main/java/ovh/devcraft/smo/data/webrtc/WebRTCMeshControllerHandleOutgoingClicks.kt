/*
 * Forwards local mouse clicks only to the elected sink. A click is dropped when no sink is elected
 * or when it falls outside the overlay rectangle.
 */
package ovh.devcraft.smo.data.webrtc

import java.awt.Rectangle

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow

import ovh.devcraft.desktop.log.Log
import ovh.devcraft.desktop.nativehooks.MouseClickedEvent
import ovh.devcraft.webrtc.coopcursors.ClickMessage

internal suspend fun WebRTCMeshController.handleOutgoingClicks(
    clickMessageChannel: Channel<MouseClickedEvent>,
    overlayRectFlow: StateFlow<Rectangle>
) {
    // Suspends between events and ends only once the channel is closed and drained.
    for (event in clickMessageChannel) {
        // Read for each click, so clicks that come after a sink is elected are forwarded.
        val sinkUuid = electedSinkFlow.value
        if (sinkUuid == null) {
            if (WebRTCMeshController.VERBOSE.value) Log.d("Ignoring click, no sink elected.")
            continue
        }

        // Only forward clicks that land inside the overlay
        val isClickMeaningful = overlayRectFlow.value.contains(event.x, event.y)
        if (isClickMeaningful) {
            val localPeer = localPeerRepository.localPeerFlow.value
            val clickMessage = ClickMessage(
                x = event.x,
                y = event.y,
                button = event.button.button,
                uuidPeer = localPeer.uuid
            )
            if (WebRTCMeshController.VERBOSE.value) Log.d("Sending click $clickMessage to sink $sinkUuid")
            webRTCMeshManager.sendMessage(
                sinkUuid,
                clickMessage
            )
        }
    }
}
