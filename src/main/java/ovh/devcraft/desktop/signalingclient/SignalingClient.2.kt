package ovh.devcraft.desktop.signalingclient

import io.ktor.client.HttpClient
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.receiveDeserialized
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import ovh.devcraft.desktop.log.Log
import ovh.devcraft.desktop.webrtc.mesh.SignalingClientInterface
import ovh.devcraft.smo.FeatureState
import ovh.devcraft.webrtc.signaling.RoomMessage

/**
 * Signaling client that keeps one WebSocket to the host open per room and peer, reconnecting until
 * a PeerLeft message has been sent.
 */
class SignalingClient(
    private val host: String
) : SignalingClientInterface {

    companion object {
        val VERBOSE = MutableStateFlow(true)
    }

    override val connectionState = MutableStateFlow(FeatureState.DISABLED)
    internal val client: MutableStateFlow<HttpClient?> = MutableStateFlow(null)

    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Log.w("Signaling coroutine failed: $throwable")
    }

    /**
     * Outgoing messages are buffered here and written by whichever session is currently connected;
     * emits suspend once the ten extra slots are full.
     */
    val messagesToSend = MutableSharedFlow<RoomMessage>(extraBufferCapacity = 10)
    override val messagesReceived = MutableSharedFlow<RoomMessage>(extraBufferCapacity = 10)

    override suspend fun sendMessage(roomMessage: RoomMessage) {
        if (VERBOSE.value) Log.d("Sending signaling message")
        // Emitting in the client scope lets the caller return even while no session is collecting
        // and the buffer is full.
        scope.launch {
            messagesToSend.emit(roomMessage)
        }
    }

    /**
     * Scope dedicated to concerns only related to the signaling client
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)

    internal var sendMessagesJob: Job? = null
    internal val requestedDisconnection = MutableStateFlow(false)
    private val currentRoomPeer = MutableStateFlow<Pair<String, String>?>(null)

    /**
     * Only moves the state to DISABLING; the loop ends once the collector has written PeerLeft,
     * and the state becomes DISABLED afterwards.
     */
    override suspend fun disconnectClient() {
        connectionState.update { FeatureState.DISABLING }
        currentRoomPeer.value?.let { (room, peer) ->
            messagesToSend.emit(RoomMessage.PeerLeft(room, peer))
        }
    }

    override suspend fun connectAndManageReconnections(
        roomUuid: String,
        peerUuid: String,
        onInitialSignalisationConnected: suspend () -> Unit
    ) {
        currentRoomPeer.update { roomUuid to peerUuid }
        requestedDisconnection.update { false }
        // Shared across reconnections so the callback only runs for the first connection
        var hasRanOnConnected = false
        // A session ending for any reason other than a written PeerLeft starts a new client and
        // connection.
        while(!requestedDisconnection.value) {
            Log.d("Creating HttpClient for signaling")
            client.value = HttpClient {
                followRedirects = true
                install(WebSockets) {
                    contentConverter = KotlinxWebsocketSerializationConverter(Json)
                }
                install(Logging) {
                    level = LogLevel.INFO
                }
            }

            client.value?.webSocket(
                urlString = "wss://$host/ws"
            ) {
                // The sending job is tied to this session, so collection stops when the session
                // closes and resumes on the next connection.
                sendMessagesJob = launch {
                    messagesToSend.collect(
                        SignalingSessionCollector(this, this@webSocket, this@SignalingClient)
                    )
                }
                if (!hasRanOnConnected) {
                    hasRanOnConnected = true
                    onInitialSignalisationConnected()
                }
                // A receive failure, such as the socket closing, ends the session quietly so the
                // loop can reconnect.
                runCatching {
                    while (true) {
                        messagesReceived.emit(receiveDeserialized<RoomMessage>())
                    }
                }
            }
        }

        connectionState.update { FeatureState.DISABLED }
        client.value?.close()
        client.value = null
        Log.d("Disconnected by signaling client, cancel sending job")
        // Cancels the last session's sender in case it is still collecting.
        sendMessagesJob?.cancel()
        currentRoomPeer.update {null}
    }


}
