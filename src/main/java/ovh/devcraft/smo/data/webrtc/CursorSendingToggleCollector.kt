/*
 * Turns a stream of on/off values into starting or stopping a coroutine that broadcasts local
 * cursor positions to every mesh connection. Each emitted value first cancels the job stored on
 * the controller, so a repeated true replaces the running sender instead of adding a second one.
 */
package ovh.devcraft.smo.data.webrtc

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

import ovh.devcraft.desktop.cursorpoller.CursorPosition
import ovh.devcraft.desktop.log.Log
import ovh.devcraft.smo.data.input.toCursorMessage

internal class CursorSendingToggleCollector(
    private val controller: WebRTCMeshController,
    private val cursorPositionFlow: Flow<CursorPosition>,
    ) : FlowCollector<Boolean> {
    override suspend fun emit(shouldSend: Boolean) {
        // Make sure to cancel any previous sending job.
        controller.jobLocalCursorPositionSender?.cancel()

        // Broadcast local cursor position to all connections while sending is enabled
        if (shouldSend) {
            if (WebRTCMeshController.VERBOSE.value) Log.d("Starting to send local cursor position.")

            // The job is kept on the controller so that the next emission can cancel it. A false
            // value leaves it cancelled and launches nothing.
            controller.jobLocalCursorPositionSender = controller.scope.launch {
                cursorPositionFlow.collect { localCursorPosition ->
                    val localPeer = controller.localPeerRepository.localPeerFlow.value
                    controller.webRTCMeshManager.broadcastMessage(
                        localCursorPosition.toCursorMessage(uuid = localPeer.uuid)
                    )
                    if (WebRTCMeshController.VERBOSE.value) Log.d("Sent cursor: $localCursorPosition")
                }
            }
        } else {
            if (WebRTCMeshController.VERBOSE.value) Log.d("Stopped sending local cursor position.")
        }
    }
}
