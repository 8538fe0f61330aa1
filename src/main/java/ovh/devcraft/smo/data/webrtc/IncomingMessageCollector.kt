package ovh.devcraft.smo.data.webrtc

import kotlinx.coroutines.flow.FlowCollector
import ovh.devcraft.desktop.log.Log
import ovh.devcraft.webrtc.coopcursors.DataChannelMessage

/** [FlowCollector] for incoming messages from data channels.
 *
 * This is used in the collect blocks.
 *
 * It listens for messages from data channels and handles them accordingly.
 */
internal class IncomingMessageCollector(
    private val controller: WebRTCMeshController
) : FlowCollector<Pair<String, DataChannelMessage>> {
    /**
     * The first element of the pair is the remote peer id and the second is the message it sent.
     */
    override suspend fun emit(pair: Pair<String, DataChannelMessage>) {
        val remotePeerId = pair.first
        val message = pair.second

        // The full message is logged only when verbose logging is on, before it is handed off.
        if (WebRTCMeshController.VERBOSE.value) Log.d("DC Received from $remotePeerId: $message")

        // Delegate handling received messages
        controller.handleReceivedDataChannelMessage(remotePeerId, message)
    }
}
