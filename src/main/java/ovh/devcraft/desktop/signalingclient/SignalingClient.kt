package ovh.devcraft.desktop.signalingclient

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlin.time.Duration
import kotlin.time.Duration.Companion.ZERO
import kotlin.time.Duration.Companion.seconds
import ovh.devcraft.desktop.log.Log
import ovh.devcraft.smo.FeatureState
import ovh.devcraft.webrtc.signaling.RoomMessage

class SignalingClient(
    private val peerUuid: String,
    private val trySignalingServerListFromStorage: () -> List<String>,
    private val downloadAvailableSignalingServerList: suspend () -> List<String>,
    private val roomUuid: String,
    private val initialSignalingServer: String,
    private val onInitialSignalisationConnected: suspend () -> Unit,
    // For host & mocks
    private val __mockListener: SignalingMessageListener? = null
) {
    private var signalingMessageListener: SignalingMessageListener
    internal val scope = CoroutineScope(Dispatchers.IO + CoroutineExceptionHandler { _, exception ->
        println("Exception handler: $exception")
    })

    /**
     * Emits a ping every ALIVE_POLL_PERIOD through the same send flow, so it is dropped while no
     * session collector is subscribed.
     */
    private val alivePolling = PollingController(scope, ALIVE_POLL_PERIOD) {
        VERBOSE.doIfVerbose {
            Log.d("Sending signaling alive ping")
        }
        messagesToSend.emit(
            RoomMessage.Ping(roomUuid, peerUuid)
        )
    }

    internal val client = MutableStateFlow(
        HttpClient {
            install(WebSockets) {
                // No frame size limit is applied, so large signaling payloads are not rejected.
                maxFrameSize = Long.MAX_VALUE
            }
        }
    )
    val connectionState = MutableStateFlow(FeatureState.DISABLED)

    internal var sendMessagesJob: Job? = null

    private fun Flow<*>.sign(): Flow<SignedMessage<*>> =
        map {
            if (it is RoomMessage)
                SignedMessage.fromRoomMessage(it, peerUuid)
            else
                SignedMessage.fromValueNamedType(it)
        }

    /**
     * Flow of messages to send to the signaling server
     * SO MUST TO BE SIGN
     */
    val messagesToSend = MutableSharedFlow<Any>()
    val messagesReceived = MutableSharedFlow<RoomMessage>()

    @PublishedApi
    internal val onSendMessagesReceived = mutableMapOf<Class<*>, (RoomMessage) -> Unit>()
    private val onSignatureValidationFailedLambdas = mutableListOf<(SignedMessage<*>) -> Unit>()

    inline fun <reified T : Any> onSendMessageReceived(noinline callback: (T) -> Unit) {
        val tClass = T::class.java
        onSendMessagesReceived[tClass] = {
            callback(it as T)
        }
    }

    inline fun <reified T : RoomMessage> onSendMessageReceivedDirect(noinline callback: (T) -> Unit) {
        val tClass = T::class.java
        onSendMessagesReceived[tClass] = {
            callback(it as T)
        }
    }

    fun onSignatureValidationFailed(callback: (SignedMessage<*>) -> Unit) {
        onSignatureValidationFailedLambdas.add(callback)
    }

    init {
        signalingMessageListener = SignalingMessageListener(messagesReceived.onEach {
            VERBOSE.doIfVerbose {
                Log.d("Received signed signaling: $it")
            }
        }) { roomUuid, fromPeerUuid ->
            VERBOSE.doIfVerbose {
                Log.d("Signature validation failed for message(s) received in room: $roomUuid from peer: $fromPeerUuid")
            }
            if (it != null) {
                onSignatureValidationFailedLambdas.forEach {lambda ->
                    lambda(it)
                }
            }
        }

        // The loop body is empty; only the call matters, wiring the signed outgoing flow to the
        // websocket publisher.
        for (message in messagesToSend.sign().publishToSignalingWebsocket()) Unit

        scope.launch {
            messagesReceived.collect {
                // Dispatch waits until a send collector exists, so callbacks that reply through
                // messagesToSend are not emitted into a flow with no subscriber.
                while (messagesToSend.subscriptionCount.value == 0) {
                    delay(50)
                }
                // Matches only the exact runtime class; a subclass of a registered type finds no
                // listener and is skipped.
                val key = onSendMessagesReceived.keys.firstOrNull { k ->
                    k == it::class.java
                }
                if (key == null) {
                    VERBOSE.doIfVerbose {
                        Log.d("No listener for message received: ${it::class.java.simpleName}")
                    }
                    return@collect
                }
                onSendMessagesReceived[key]?.invoke(it)
            }
        }

        var previousBackOff: Duration = ZERO
        // A boolean box shared across every session in the reconnect loop.
        val hasRanOnConnected = Ref.BooleanRef()
        var nextServerIsRandom = false

        val serversList = trySignalingServerListFromStorage().toMutableList()

        scope.launch {
            alivePolling.start()
        }

        // Poll server list
        scope.launch {
            while (true) {
                val newList = downloadAvailableSignalingServerList()
                // A non-empty list only gains new servers; afterwards, servers missing from the
                // download are removed, so the list ends up matching newList, with existing
                // servers kept in their order.
                if (serversList.isEmpty()) serversList.addAll(newList)
                else newList.forEach { if (!serversList.contains(it)) serversList.add(it) }
                serversList.retainAll { it in newList }

                delay(60000) // refresh server list every minute
            }
        }

        // Expected to be "host:port"; it is split on ':' below, so a missing port makes toInt or
        // the index throw, which feeds the retry path.
        val dnsServerPort = "$initialSignalingServer/$roomUuid"

        scope.launch {
            var nextWebsocketServer: String = dnsServerPort
            while (true) {
                runCatching {
                    // Each attempt starts with a fresh client, because a failed session closes the
                    // previous one.
                    client.value.close()
                    client.update {
                        HttpClient {
                            install(WebSockets) {
                                maxFrameSize = Long.MAX_VALUE
                            }
                        }
                    }

                    Log.d("Connecting to signaling server $nextWebsocketServer")

                    // stop the ws if it can't be opened quickly
                    nextWebsocketServer.run {
                        client.value.webSocket(host = this.split(":")[0],
                            port = this.split(":")[1].toInt(),
                            path = "/ws",
                            request = {
                                timeout {
                                    // Only the connection phase is bounded; once open, a session
                                    // can last indefinitely.
                                    connectTimeoutMillis = 4000
                                }
                            }
                        ) {
                            runSession(this, hasRanOnConnected, onInitialSignalisationConnected, roomUuid = roomUuid, peerUuid = peerUuid)
                        }
                    }
                }.getOrElse {
                    connectionState.update { FeatureState.DISABLED }
                    // The condition is true unless the message contains both "connection" and
                    // "closed" (a null message gives false), so ordinary closes are not logged.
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

                    // The random boolean is unused. At the 120s cap, nextServerIsRandom is never
                    // set to true, so each later failure picks a random server from serversList if
                    // the list is not empty.
                    if (previousBackOff == 120.seconds) ((0..10).random() > 5).let {
                        if (nextServerIsRandom) {
                            nextWebsocketServer = dnsServerPort
                            Log.d("First signaling server selected after reconnect issues")
                        } else if (serversList.isNotEmpty()) {
                            nextWebsocketServer = serversList.random()
                            Log.d("Switching signaling server after reconnect issues")
                        }
                    }

                    delay(previousBackOff)
                }

                // Pause between attempts, applied after a clean session end as well as after a
                // failure.
                delay(1000)
            }
        }
    }
}
