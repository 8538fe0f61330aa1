/*
 * Runs one connected WebSocket session. It marks the client ENABLED, starts a job that copies
 * messagesToSend into the socket, then reads RoomMessages into messagesReceived until reading
 * fails. The hasRanOnConnected flag, shared across the reconnect loop, lets only the first
 * successful session run the initial callback; later sessions send a Ping instead.
 */
package ovh.devcraft.desktop.signalingclient

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.receiveDeserialized
import io.ktor.websocket.close
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import ovh.devcraft.desktop.log.Log
import ovh.devcraft.smo.FeatureState
import ovh.devcraft.webrtc.signaling.RoomMessage

internal suspend fun SignalingClient.runSession(
    session: DefaultClientWebSocketSession,
    hasRanOnConnected: AtomicBoolean,
    onInitialSignalisationConnected: suspend () -> Unit,
    roomUuid: String,
    peerUuid: String,
) {
    connectionState.update { FeatureState.ENABLED }
    Log.d("Signaling client connected")

    // Launch send job
    sendMessagesJob?.cancel()
    // Any send job from the previous session is cancelled first, so only one collector writes to
    // the socket.
    sendMessagesJob = scope.launch {
        if (SignalingClient.VERBOSE.value) {
            Log.d("start collecting signaling messages to send")
        }
        messagesToSend.collect(SignalingSessionCollector(this, session, this@runSession))
    }
    if (SignalingClient.VERBOSE.value) {
        Log.d("Start active wait on sendmsg flow subscriber")
    }
    // Waits until the collector has subscribed, because messagesToSend has no replay and the Ping
    // or callback messages below would otherwise be lost.
    while (messagesToSend.subscriptionCount.value == 0) {
        delay(10)
    }
    if (SignalingClient.VERBOSE.value) {
        Log.d("Done active wait on sendmsg flow subscriber")
    }

    if (hasRanOnConnected.get()) {
        // Send ping when reconnecting
        messagesToSend.emit(RoomMessage.Ping(from = peerUuid, room = roomUuid))
    } else {
        // Run deferred action when done connecting for the first time
        onInitialSignalisationConnected()
    }
    // Set only after the callback returns; if the callback throws, runSession exits before this
    // line, and the next session runs the callback again.
    hasRanOnConnected.set(true)

    runCatching {
        // When the socket closes, receiveDeserialized throws, so the loop normally ends in the
        // handler below.
        while (session.isActive) {
            val message = session.receiveDeserialized<RoomMessage>()
            if (SignalingClient.VERBOSE.value) {
                Log.d("Received signaling: $message")
            }
            messagesReceived.emit(message)
        }
    }.apply {
        // The exception is caught here, so runSession returns normally, and the reconnect loop
        // waits one second instead of applying the back-off.
        exceptionOrNull()?.let {
            // error/exception
            session.close()
            session.closeReason.await()
            client.value?.close()
            sendMessagesJob?.cancel()
            Log.d("Connection (signaling) closed by server (onRead) $it")
        }
    }
}
