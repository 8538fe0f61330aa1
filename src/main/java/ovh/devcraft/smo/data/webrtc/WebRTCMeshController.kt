package ovh.devcraft.smo.data.webrtc

import java.awt.Rectangle
import java.awt.Robot
import java.awt.event.InputEvent
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ovh.devcraft.desktop.cursorpoller.CursorPosition
import ovh.devcraft.desktop.log.Log
import ovh.devcraft.desktop.nativehooks.MouseClickedEvent
import ovh.devcraft.desktop.webrtc.mesh.MeshState
import ovh.devcraft.desktop.webrtc.mesh.PeerConnectionState
import ovh.devcraft.desktop.webrtc.mesh.WebRTCMeshManager
import ovh.devcraft.shared.input.MouseButton
import ovh.devcraft.smo.data.LocalPeerRepository
import ovh.devcraft.smo.domain.PeerCursorContext
import ovh.devcraft.webrtc.coopcursors.ClickMessage
import ovh.devcraft.webrtc.coopcursors.CursorMessage
import ovh.devcraft.webrtc.coopcursors.DataChannelMessage
import ovh.devcraft.webrtc.coopcursors.Ping
import ovh.devcraft.webrtc.coopcursors.Pong
import ovh.devcraft.webrtc.coopcursors.SinkElected
import ovh.devcraft.webrtc.coopcursors.SinkElectionStarted
import ovh.devcraft.webrtc.coopcursors.SinkRelinquished
import ovh.devcraft.webrtc.coopcursors.UpdatePeerMessage

/**
 * Application side of the WebRTC mesh: keeps the remote peers' cursor contexts, their ping results
 * and the elected sink, and sends the local peer, its cursor and its clicks to the room.
 */
class WebRTCMeshController(
    internal val webRTCMeshManager: WebRTCMeshManager,
    internal val localPeerRepository: LocalPeerRepository,
) {
    companion object {
        /**
         * Enables verbose logging of every message sent and received.
         */
        val VERBOSE = MutableStateFlow(false)

        /**
         * Terminal peer connection states: a peer in one of them is dropped from [receivedPeers].
         */
        val PEER_GONE_STATES = setOf(PeerConnectionState.FAILED, PeerConnectionState.CLOSED)

        /**
         * Delay in ms between two pings sent to all peers.
         */
        private const val PING_INTERVAL = 1_000L
    }

    /**
     * This controller scope; a failed coroutine is logged and leaves the others running.
     */
    internal val scope = CoroutineScope(
        SupervisorJob()
            .plus(Dispatchers.Default)
            .plus(WebRTCMeshExceptionHandler(CoroutineExceptionHandler.Key))
    )

    /**
     * Uuid of the peer elected as sink (the one receiving the others' clicks), null when none is.
     */
    val electedSinkFlow = MutableStateFlow<String?>(null)

    /**
     * Cursor contexts of the remote peers, kept from the mesh's peer states by [mergePeerContexts].
     */
    val receivedPeers = MutableStateFlow<List<PeerCursorContext>>(emptyList())

    /**
     * State of the mesh (its signaling link).
     */
    val meshState: StateFlow<MeshState> = webRTCMeshManager.managerState

    /**
     * Whether the local cursor position is sent to all peers.
     */
    val sendCursorPosition = MutableStateFlow(false)

    /**
     * Job sending the local cursor positions, cancelled on every [sendCursorPosition] change.
     */
    internal var jobLocalCursorPositionSender: Job? = null

    /**
     * Jobs of the steps started by [connectToRoom], cancelled by [disconnect].
     */
    private val connectionJobs = mutableListOf<Job>()

    init {
        scope.launch {
            webRTCMeshManager.peerConnectionStates.collect { states ->
                receivedPeers.update { currentContexts -> mergePeerContexts(currentContexts, states) }
            }
        }
        scope.launch {
            receivedPeers.collect(ElectedSinkCollector(this@WebRTCMeshController))
        }
    }

    fun connectToRoom(
        roomUuid: String,
        cursorPositionFlow: Flow<CursorPosition>,
        overlayRectFlow: StateFlow<Rectangle>,
        clickMessageChannel: Channel<MouseClickedEvent>,
    ) {
        connectToRoomBlock(
            roomUuid,
            localPeerRepository.localPeerFlow.value,
            cursorPositionFlow,
            clickMessageChannel,
            overlayRectFlow
        )
    }

    /**
     * Stops every step started by [connectToRoom] and the cursor sending, then leaves the room.
     * The sink is cleared: the election belongs to the room left.
     */
    fun disconnect() {
        Log.i("Disconnecting WebRTCMeshController")
        synchronized(connectionJobs) {
            connectionJobs.forEach { it.cancel() }
            connectionJobs.clear()
        }
        sendCursorPosition.update { false }
        jobLocalCursorPositionSender?.cancel()
        scope.launch {
            webRTCMeshManager.disconnect()
            electedSinkFlow.update { null }
        }
    }

    /**
     * Makes the local peer the room's sink and tells all peers.
     */
    fun promoteLocalPeerAsSink() {
        val localPeerUuid = localPeerRepository.localPeerFlow.value.uuid
        electedSinkFlow.update { localPeerUuid }
        scope.launch {
            webRTCMeshManager.broadcastMessage(SinkElected(localPeerUuid))
        }
    }

    /**
     * Frees the sink held by the local peer and tells all peers.
     */
    fun demoteLocalPeerAsSink() {
        val localPeerUuid = localPeerRepository.localPeerFlow.value.uuid
        electedSinkFlow.update { null }
        scope.launch {
            webRTCMeshManager.broadcastMessage(SinkRelinquished(localPeerUuid))
        }
    }

    private fun launchConnectionJob(block: suspend CoroutineScope.() -> Unit) {
        synchronized(connectionJobs) {
            connectionJobs += scope.launch(block = block)
        }
    }

    internal fun startCollectingIncomingMessages() = launchConnectionJob {
        webRTCMeshManager.incomingDataMessages.collect(IncomingMessageCollector(this@WebRTCMeshController))
    }

    internal fun startWatchingLocalPeer() = launchConnectionJob {
        localPeerRepository.localPeerFlow.collect(LocalPeerBroadcaster(this@WebRTCMeshController))
    }

    internal fun startHandlingOutgoingCursor(cursorPositionFlow: Flow<CursorPosition>) = launchConnectionJob {
        sendCursorPosition.collect(CursorSendingToggleCollector(this@WebRTCMeshController, cursorPositionFlow))
    }

    internal fun startHandlingOutgoingClicks(
        clickMessageChannel: Channel<MouseClickedEvent>,
        overlayRectFlow: StateFlow<Rectangle>,
    ) = launchConnectionJob {
        handleOutgoingClicks(clickMessageChannel, overlayRectFlow)
    }

    /**
     * Pings all peers every [PING_INTERVAL] ms; their Pong gives the round-trip time and clock
     * offset.
     */
    internal fun startPinger() = launchConnectionJob {
        while (isActive) {
            webRTCMeshManager.broadcastMessage(Ping(sentAtEpoch = System.currentTimeMillis()))
            delay(PING_INTERVAL)
        }
    }

    internal fun startListeningForDataChannelOpen() = launchConnectionJob {
        webRTCMeshManager.dataChannelOpenedFlow.collect(DataChannelOpenCollector(this@WebRTCMeshController))
    }

    private fun contextOf(peerUuid: String): PeerCursorContext? {
        val context = receivedPeers.value.firstOrNull { it.uuid == peerUuid }
        if (context == null) Log.w("No PeerCursorContext for peer $peerUuid.")
        return context
    }

    /**
     * Applies one message received from [remotePeerId] to that peer's context or to the sink state,
     * and answers its pings.
     */
    internal suspend fun handleReceivedDataChannelMessage(remotePeerId: String, message: DataChannelMessage) {
        when (message) {
            is UpdatePeerMessage -> contextOf(remotePeerId)?.peer?.update { message.peer }

            is CursorMessage -> contextOf(message.uuidPeer)?.cursorFlow?.update {
                CursorPosition(message.x, message.y)
            }

            is ClickMessage -> {
                // Only the sink takes the others' clicks, and performs them on its screen.
                if (electedSinkFlow.value == localPeerRepository.localPeerFlow.value.uuid) {
                    Log.i("Sink received click from ${message.uuidPeer}: (${message.x}, ${message.y}) button ${message.button}")
                    val buttonMask = if (message.button == MouseButton.RIGHT.button) {
                        InputEvent.BUTTON3_DOWN_MASK
                    } else {
                        InputEvent.BUTTON1_DOWN_MASK
                    }
                    Robot().apply {
                        mouseMove(message.x, message.y)
                        mousePress(buttonMask)
                        mouseRelease(buttonMask)
                    }
                } else {
                    Log.w("Ignoring click from ${message.uuidPeer}, local peer is not the sink.")
                }
            }

            is Ping -> webRTCMeshManager.sendMessage(
                remotePeerId,
                Pong(
                    pingSentAtEpoch = message.sentAtEpoch,
                    pingReceivedAtEpoch = System.currentTimeMillis(),
                    pongSentAtEpoch = System.currentTimeMillis()
                )
            )

            is Pong -> {
                val pongReceivedAtEpoch = System.currentTimeMillis()
                // Round trip minus the time the remote peer held the ping; the offset is the
                // remote clock minus the local one.
                val rtt = (pongReceivedAtEpoch - message.pingSentAtEpoch) -
                    (message.pongSentAtEpoch - message.pingReceivedAtEpoch)
                val offset = ((message.pingReceivedAtEpoch - message.pingSentAtEpoch) +
                    (message.pongSentAtEpoch - pongReceivedAtEpoch)) / 2
                contextOf(remotePeerId)?.ping?.update { PingResult(rtt.toInt(), offset.toInt()) }
            }

            SinkElectionStarted -> Log.i("Sink election started by $remotePeerId.")

            is SinkElected -> {
                Log.i("Sink elected: ${message.uuidSink}")
                electedSinkFlow.update { message.uuidSink }
            }

            is SinkRelinquished -> {
                Log.i("Sink relinquished: ${message.uuidSink}")
                electedSinkFlow.update { current -> if (current == message.uuidSink) null else current }
            }
        }
    }
}
