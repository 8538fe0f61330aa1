/*
 * Sends each RoomMessage collected from a flow over the signaling WebSocket session as serialized
 * data. If a send fails, it closes the session, cancels the client's sendMessagesJob and stops. A
 * PeerLeft message also sets requestedDisconnection and then flushes.
 */
package ovh.devcraft.desktop.signalingclient

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.sendSerialized
import io.ktor.websocket.close
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ovh.devcraft.desktop.log.Log
import ovh.devcraft.webrtc.signaling.RoomMessage

internal class SignalingSessionCollector(
    private val scope: CoroutineScope,
    private val session: DefaultClientWebSocketSession,
    private val signalingClient: SignalingClient
) : FlowCollector<RoomMessage> {

    override suspend fun emit(value: RoomMessage) {
        if (SignalingClient.VERBOSE.value) Log.d("Sending signaling: $value")
        // runCatching catches every exception from the send, so any failure takes this path, and
        // the early return skips the PeerLeft handling below.
        runCatching {
            session.sendSerialized(value)
        }.onFailure {
            session.close()
            signalingClient.sendMessagesJob?.cancel()
            Log.w("Connection (signaling) closed by server (onWrite) $it")
            return
        }
        if (value is RoomMessage.PeerLeft) {
            if (SignalingClient.VERBOSE.value) Log.d("Processing disconnect signaling message")
            // The loop is told to stop before flushing: the server may close the session as soon as
            // PeerLeft arrives, which cancels this collector during the flush.
            signalingClient.requestedDisconnection.update { true }
            // flush pushes out the queued PeerLeft frame before the session can be torn down.
            session.flush()
        }
    }
}
