/*
 * Keeps a WebSocket connection to a signaling server open for one room and peer, and reconnects
 * with a growing back-off until requestedDisconnection becomes true. Each pass of the loop in
 * connectAndManageReconnections builds a new HttpClient, opens the socket and hands it to
 * runSession, which reads incoming messages into messagesReceived and starts the job that writes
 * messagesToSend to the socket. Outgoing messages, the alive ping and the leave notice all go
 * through messagesToSend, so they reach the server only while a session's send job is collecting.
 * currentRoomPeer holds the room and peer pair that the ping and the leave message use.
 */
package ovh.devcraft.desktop.signalingclient

import io.ktor.client.HttpClient
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.timeout
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Duration.Companion.ZERO
import kotlin.time.Duration.Companion.seconds
import ovh.devcraft.desktop.log.Log
import ovh.devcraft.desktop.webrtc.mesh.SignalingClientInterface
import ovh.devcraft.smo.FeatureState
import ovh.devcraft.webrtc.signaling.RoomMessage

class SignalingClient(
    private val host: String
) : SignalingClientInterface {

    companion object {
        /**
         * Lives in the companion object, so every client shares it; it also switches the debug
         * logging in runSession.
         */
        val VERBOSE = MutableStateFlow(true)
        private val ALIVE_POLL_PERIOD = 30.seconds
    }

    override val connectionState = MutableStateFlow(FeatureState.DISABLED)
    internal val client: MutableStateFlow<HttpClient?> = MutableStateFlow(null)

    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Log.w("Signaling coroutine failed: $throwable")
    }

    /**
     * No replay is set, so a value emitted while no session is collecting is dropped; the buffer
     * of 10 lets emit return without suspending while up to 10 messages wait for the collector.
     */
    val messagesToSend = MutableSharedFlow<RoomMessage>(extraBufferCapacity = 10)
    override val messagesReceived = MutableSharedFlow<RoomMessage>(extraBufferCapacity = 10)

    /**
     * The emit runs in a coroutine launched in scope, so the caller returns at once even if the
     * buffer is full.
     */
    override suspend fun sendMessage(roomMessage: RoomMessage) {
        if (VERBOSE.value) Log.d("Sending signaling message")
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
    /**
     * Set at the start of connectAndManageReconnections and cleared when it ends; while it is
     * null, the alive ping and PeerLeft are not sent.
     */
    private val currentRoomPeer = MutableStateFlow<Pair<String, String>?>(null)

    /**
     * PollingController is given scope and the 30-second period; the block queues a Ping for the
     * current room and peer.
     */
    private val alivePolling = PollingController(scope, ALIVE_POLL_PERIOD) {
        VERBOSE.doIfVerbose {
            Log.d("Sending signaling alive ping")
        }
        currentRoomPeer.value?.let { (roomUuid, peerUuid) ->
            messagesToSend.emit(
                RoomMessage.Ping(roomUuid, peerUuid)
            )
        }
    }

    /**
     * Sets the state and queues PeerLeft, but leaves requestedDisconnection as it is, and the
     * reconnect loop checks only that flag.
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
        var previousBackOff: Duration = ZERO
        // Shared across reconnections so the callback only runs for the first connection
        // A boolean box shared across every session in the reconnect loop.
        val hasRanOnConnected = AtomicBoolean()

        val alivePollingJob = scope.launch {
            alivePolling.start()
        }

        while(!requestedDisconnection.value) {
            runCatching {
                // Closes the client from the previous attempt before replacing it, so each attempt
                // gets its own HttpClient.
                client.value?.close()
                Log.d("Creating HttpClient for signaling")
                client.value = HttpClient {
                    followRedirects = true
                    install(WebSockets) {
                        contentConverter = KotlinxWebsocketSerializationConverter(Json)
                        maxFrameSize = Long.MAX_VALUE
                    }
                    install(Logging) {
                        level = LogLevel.INFO
                    }
                }

                Log.d("Connecting to signaling server $host")

                // stop the ws if it can't be opened quickly
                client.value?.webSocket(
                    urlString = "wss://$host/ws",
                    request = {
                        timeout {
                            connectTimeoutMillis = 4000
                        }
                    }
                ) {
                    // Suspends for the whole session; if it returns without throwing, the loop
                    // skips the back-off and waits only the one-second delay below.
                    runSession(this, hasRanOnConnected, onInitialSignalisationConnected, roomUuid = roomUuid, peerUuid = peerUuid)
                }
            }.getOrElse {
                connectionState.update { FeatureState.DISABLED }
                if ((it.message?.contains("connection", ignoreCase = true) == false ||
                            it.message?.contains("closed", ignoreCase = true) == false)
                ) {
                    Log.d("Excepition occurred in signaling client flow $it")
                }

                // Backoff refresh to let the server rethink stuff
                previousBackOff = when {
                    previousBackOff == ZERO -> 5.seconds
                    previousBackOff < 60.seconds -> previousBackOff * 1.25
                    previousBackOff < 120.seconds -> previousBackOff * 1.1
                    else -> 120.seconds
                }

                delay(previousBackOff)
            }

            // A fixed pause between attempts, applied after sessions that end normally as well as
            // after failures.
            delay(1000)
        }

        // Runs only after the loop sees requestedDisconnection as true: it stops the pings, frees
        // the client, stops the send job and clears the room and peer pair.
        alivePollingJob.cancel()
        connectionState.update { FeatureState.DISABLED }
        client.value?.close()
        client.value = null
        Log.d("Disconnected by signaling client, cancel sending job")
        sendMessagesJob?.cancel()
        currentRoomPeer.update {null}
    }
}

/**
 * Runs [block] only while this verbosity flag is on.
 */
internal inline fun StateFlow<Boolean>.doIfVerbose(block: () -> Unit) {
    if (value) block()
}
