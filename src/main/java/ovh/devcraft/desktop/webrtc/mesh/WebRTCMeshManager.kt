package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceServer

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import ovh.devcraft.desktop.log.Log
import ovh.devcraft.webrtc.coopcursors.DataChannelMessage
import ovh.devcraft.webrtc.signaling.RoomMessage

// --- WebRTCMeshManager ---
@Suppress("TooGenericExceptionCaught") // Pour la gestion d'exceptions générales dans le gestionnaire
class WebRTCMeshManager( // Gère un ensemble de ManagedPeerConnections
    private val signalingInterface: SignalingClientInterface,
    stunUrls: List<String> = listOf("stun:stun.l.google.com:19302"), // Serveur STUN par défaut
    turnServers: List<RTCIceServer> = emptyList(), // Serveurs TURN optionnels
) {
    companion object {
        val VERBOSE = MutableStateFlow(true)
        const val TAG = "WebRTCMeshManager"
    }

    // Gestionnaire d'exceptions global pour les coroutines lancées par ce manager
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        if (throwable !is CancellationException) {
            Log.e("$TAG: Uncaught exception in coroutine: ${throwable.message}", throwable)
            throwable.printStackTrace() // Afficher la trace complète pour le debug
            _managerState.value = MeshState.ERROR // Passer en état d'erreur
            _errorFlow.tryEmit(throwable) // Signaler une erreur externe
        } else {
            if (VERBOSE.value) {
                Log.d("$TAG: Coroutine cancelled: ${throwable.message}")
            }
        }
    }

    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + exceptionHandler + CoroutineName("WebRTCMeshManager"),
    )

    // --- États et flux de données publics ---
    private val _managerState = MutableStateFlow(MeshState.DISCONNECTED)
    val managerState: StateFlow<MeshState> = _managerState.asStateFlow()

    // État combiné des connexions pour observation externe facile
    private val _peerConnections = MutableStateFlow<Map<String, ManagedPeerConnection>>(emptyMap())
    @OptIn(ExperimentalCoroutinesApi::class)
    val peerConnectionStates: StateFlow<Map<String, PeerConnectionState>> = _peerConnections
        .flatMapLatest { map ->
            if (map.isEmpty()) {
                // combine over an empty list never emits, so an empty map needs its own flow or
                // observers would keep the previous peers.
                flowOf(emptyMap())
            } else {
                // combine only emits once every peer's connectionState has produced a value, so a
                // newly added peer delays the whole map until its first state arrives.
                combine(map.values.map { it.connectionState.map { state -> it.remotePeerId to state } }) {
                        pairs ->
                    pairs.toMap()
                }
            }
        }
        .stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /**
     * Late subscribers get the last 10 messages; beyond 60 buffered entries the oldest are dropped
     * instead of suspending tryEmit, so a slow collector loses messages rather than blocking.
     */
    private val _incomingDataMessages =
        MutableSharedFlow<Pair<String, DataChannelMessage>>(
            replay = 10,
            extraBufferCapacity = 50,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    val incomingDataMessages: SharedFlow<Pair<String, DataChannelMessage>> =
        _incomingDataMessages.asSharedFlow() // Pair<remotePeerId, message>

    /**
     * With no replay, a subscriber that starts after a channel opened never sees that event;
     * tryEmit fails silently once 10 events are buffered.
     */
    private val _dataChannelOpenedFlow = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 10)
    val dataChannelOpenedFlow: SharedFlow<String> =
        _dataChannelOpenedFlow.asSharedFlow() // Emet remotePeerId quand son canal de données s'ouvre

    /**
     * No replay, so errors raised before anyone collects (such as a factory failure in init) are
     * only kept in the 10-slot buffer if a subscriber is already present; otherwise they are lost.
     */
    private val _errorFlow = MutableSharedFlow<Throwable>(replay = 0, extraBufferCapacity = 10)
    val errorFlow: SharedFlow<Throwable> = _errorFlow.asSharedFlow()

    // --- Configuration WebRTC ---
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private val rtcConfig: RTCConfiguration =
        RTCConfiguration().apply {
            // Each STUN URL becomes its own ICE server entry; TURN servers are appended after them
            // unchanged.
            iceServers = stunUrls.map { url -> RTCIceServer().apply { urls = listOf(url) } } + turnServers
        }

    // --- État interne ---
    private var signalingListenerJob: Job? = null
    private var localPeerId: String? = null
    private var currentRoomUuid: String? = null

    /**
     * A failing factory does not throw out of the constructor; the manager is left in ERROR and
     * connect and addPeer refuse to proceed while the factory is null.
     */
    init {
        try {
            peerConnectionFactory = PeerConnectionFactory()
            Log.i("$TAG: PeerConnectionFactory created.")
        } catch (e: Throwable) {
            Log.e("$TAG: Failed to initialize PeerConnectionFactory: ${e.message}", e)
            e.printStackTrace()
            _managerState.value = MeshState.ERROR
            _errorFlow.tryEmit(IllegalStateException("Failed to initialize WebRTC Factory", e))
        }
    }

    // --- API Publique ---
    suspend fun connect(localPeerId: String, roomUuid: String) {
        // ERROR is accepted here so that a failed attempt can be retried with a new connect call.
        if (_managerState.value != MeshState.DISCONNECTED && _managerState.value != MeshState.ERROR) {
            Log.w("$TAG: Already connected or connecting (state: ${_managerState.value}).")
            return
        }
        if (peerConnectionFactory == null) {
            Log.e("$TAG: Cannot connect, PeerConnectionFactory is null.")
            _managerState.value = MeshState.ERROR
            return
        }

        this.localPeerId = localPeerId
        this.currentRoomUuid = roomUuid // Stocker l'UUID de la salle actuelle
        _managerState.value = MeshState.CONNECTING
        Log.i("$TAG: Connecting with localPeerId: $localPeerId to room: $roomUuid")

        // A new collector is launched on every connect and is never cancelled by disconnect, so
        // repeated connect calls add further collectors on the same state flow.
        scope.launch { // Observer l'état de la connexion de l'interface de signalisation
            signalingInterface.connectionState.collect { signalingConnState ->
                if (VERBOSE.value) {
                    Log.d("$TAG: Signaling connection state changed: $signalingConnState")
                }
                when (signalingConnState) {
                    is ConnectionState.Connected -> {
                        // Only the first Connected after connect moves to CONNECTED; a
                        // reconnection from CONNECTING_SIGNALING does not restart the listener
                        // through this branch.
                        if (_managerState.value == MeshState.CONNECTING) {
                            _managerState.value = MeshState.CONNECTED
                            Log.i("$TAG: Manager now CONNECTED.")
                            startSignalingListener(localPeerId, currentRoomUuid ?: return@collect)
                        }
                    }

                    is ConnectionState.Error -> _managerState.value = MeshState.ERROR_SIGNALING_CONNECTION
                    is ConnectionState.Reconnecting -> _managerState.value = MeshState.CONNECTING_SIGNALING
                    is ConnectionState.Disconnected -> {
                        if (_managerState.value != MeshState.DISCONNECTING && _managerState.value != MeshState.DISCONNECTED) {
                            _managerState.value = MeshState.CONNECTING_SIGNALING
                        }
                        // Runs even while disconnecting, so the room listener stops whenever
                        // signaling drops.
                        stopSignalingListener()
                    }
                    is ConnectionState.Connecting -> _managerState.value = MeshState.CONNECTING_SIGNALING
                }
            }
        }

        try {
            // The callback announces this peer to the room once the signaling link is up; existing
            // peers react to NewPeer by calling addPeer.
            signalingInterface.connectAndManageReconnections(roomUuid, localPeerId) {
                Log.i("$TAG: Initial signaling connection established callback.")
                signalingInterface.sendMessage(RoomMessage.NewPeer(roomUuid, localPeerId))
            }
        } catch (e: Throwable) {
            Log.e("$TAG: Failed to connect to signaling: ${e.message}")
            _managerState.value = MeshState.ERROR
            _errorFlow.tryEmit(e)
        }
    }

    suspend fun disconnect() {
        Log.i("$TAG: Disconnecting...")
        if (_managerState.value == MeshState.DISCONNECTED || _managerState.value == MeshState.DISCONNECTING) {
            Log.w("$TAG: Already disconnected or disconnecting.")
            return
        }
        // Set before any suspension so a concurrent disconnect returns early at the check above.
        _managerState.value = MeshState.DISCONNECTING

        stopSignalingListener()
        try {
            signalingInterface.disconnectClient()
        } catch (e: Throwable) {
            Log.e("$TAG: Error during signaling disconnect: ${e.message}", e)
        }

        // Peers are cleared after the listener stops so incoming signaling cannot recreate a
        // connection during teardown.
        removeAllPeers("Manager disconnected")

        _managerState.value = MeshState.DISCONNECTED
        currentRoomUuid = null // Réinitialiser l'UUID de la salle
        Log.i("$TAG: Disconnected.")
    }

    suspend fun addPeer(remotePeerId: String) {
        val currentLocalId = localPeerId
        val currentRoom = currentRoomUuid
        // Peers can only be added in CONNECTED; during CONNECTING_SIGNALING a NewPeer is dropped
        // with only a log.
        if (_managerState.value != MeshState.CONNECTED) { // Autoriser l'ajout si connecté à la salle de signalisation
            Log.e("$TAG: Cannot add peer, manager not in CONNECTED state (${_managerState.value}).")
            return
        }
        if (currentLocalId == null || currentRoom == null) {
            Log.e("$TAG: Cannot add peer, localPeerId or roomUuid is null.")
            _managerState.value = MeshState.ERROR
            _errorFlow.tryEmit(IllegalStateException("Manager CONNECTED but localPeerId/roomUuid is null"))
            return
        }
        if (remotePeerId == currentLocalId) {
            Log.w("$TAG: Cannot add self as peer.")
            return
        }
        // Early duplicate check avoids building a connection; the check inside update still covers
        // two calls racing past this point.
        if (_peerConnections.value.containsKey(remotePeerId)) {
            Log.w("$TAG: Peer $remotePeerId already exists or is being added.")
            return
        }
        if (peerConnectionFactory == null) {
            Log.e(
                "$TAG: Cannot add peer $remotePeerId, PeerConnectionFactory is null.",
                IllegalStateException("PeerConnectionFactory is null"),
            )
            _managerState.value = MeshState.ERROR
            _errorFlow.tryEmit(IllegalStateException("PeerConnectionFactory is null when trying to add peer"))
            return
        }

        if (VERBOSE.value) {
            Log.d("$TAG: Adding peer $remotePeerId in room $currentRoom")
        }
        val newPeerConnection =
            ManagedPeerConnection(
                localPeerId = currentLocalId,
                remotePeerId = remotePeerId,
                signalingClient = signalingInterface,
                rtcConfiguration = rtcConfig,
                factory = peerConnectionFactory!!,
                parentScope = scope,
                roomUuid = currentRoom, // Passer l'UUID de la salle
            )

        var addedSuccessfully = false
        // The update lambda can be retried when another thread changes the map first, so every
        // side effect inside it (dispose, observe, the flag) may run more than once for one call.
        _peerConnections.update { currentMap ->
            if (currentMap.containsKey(remotePeerId)) {
                Log.w("$TAG: Peer $remotePeerId was added concurrently, aborting duplicate add.")
                newPeerConnection.dispose()
                currentMap
            } else {
                addedSuccessfully = true
                observePeerConnection(newPeerConnection)
                currentMap + (remotePeerId to newPeerConnection)
            }
        }

        // The offer is sent outside update so it runs once and only for the connection that
        // actually entered the map.
        if (addedSuccessfully) {
            try {
                newPeerConnection.initiateOffer()
            } catch (e: Throwable) {
                Log.e("$TAG: Failed to initiate offer for peer $remotePeerId: ${e.message}", e)
                // Removal disposes the half-built connection; the error is reported afterwards.
                removePeer(remotePeerId, "Offer initiation failed")
                _errorFlow.tryEmit(e)
            }
        }
    }

    fun removePeer(remotePeerId: String, reason: String = "Peer removed") {
        if (VERBOSE.value) {
            Log.d("$TAG: Removing peer $remotePeerId, Reason: $reason")
        }
        var connectionToDispose: ManagedPeerConnection? = null
        // The entry is taken inside the same atomic update that removes it, so only one caller
        // gets a connection to dispose; an unknown id leaves the map unchanged and disposes
        // nothing.
        _peerConnections.update { currentMap ->
            connectionToDispose = currentMap[remotePeerId]
            currentMap - remotePeerId
        }
        connectionToDispose?.let { connection ->
            scope.launch { connection.dispose() }
        }
    }

    suspend fun sendMessage(remotePeerId: String, message: DataChannelMessage) {
        val connection = _peerConnections.value[remotePeerId]
        if (connection != null) {
            connection.sendDataMessage(message)
        } else {
            Log.w("$TAG: Cannot send message, peer $remotePeerId not found.")
        }
    }

    suspend fun broadcastMessage(message: DataChannelMessage) {
        // A snapshot is used so peers added or removed during the sends do not change this
        // iteration.
        val connectionsSnapshot = _peerConnections.value.values.toList()
        if (connectionsSnapshot.isEmpty()) {
            return
        }
        connectionsSnapshot.forEach { connection ->
            try {
                connection.sendDataMessage(message)
            } catch (e: Throwable) {
                Log.e("$TAG: Failed to send broadcast message to ${connection.remotePeerId}: ${e.message}", e)
                // Cancellation is rethrown so that cancelling the caller still stops the
                // broadcast; other failures only skip that peer.
                if (e is CancellationException) {
                    throw e
                }
                _errorFlow.tryEmit(IOException("Broadcast failed for ${connection.remotePeerId}", e))
            }
        }
    }

    // --- Logique de Signalisation Interne ---
    private fun startSignalingListener(currentLocalId: String, currentRoom: String) {
        // Guards against a second listener when Connected is observed again while one is still
        // running.
        if (signalingListenerJob?.isActive == true) {
            Log.d("$TAG: Signaling listener already active.")
            return
        }
        Log.i("$TAG: Starting signaling listener for room $currentRoom.")
        signalingListenerJob =
            scope.launch {
                signalingInterface.messagesReceived.collect { roomMsg ->
                    if (VERBOSE.value) {
                        Log.v("$TAG: Signaling received: ${roomMsg::class.simpleName} for room ${roomMsg.roomUuid}")
                    }
                    // Messages for another room are dropped, since the listener is bound to the
                    // room given at start.
                    if (roomMsg.roomUuid != currentRoom) {
                        Log.w(
                            "$TAG: Received signaling message for wrong room (${roomMsg.roomUuid} vs $currentRoom), ignoring.",
                        )
                        return@collect
                    }
                    when (roomMsg) {
                        is RoomMessage.NewPeer -> {
                            if (roomMsg.senderPeerId != currentLocalId) {
                                // addPeer suspends, so it runs in a child coroutine to keep the
                                // message loop from waiting on offer creation.
                                launch { addPeer(roomMsg.senderPeerId) }
                            }
                        }
                        is RoomMessage.RemovePeer -> removePeer(roomMsg.senderPeerId, "Received RemovePeer signal")
                        is RoomMessage.Offer ->
                            if (roomMsg.senderPeerId != currentLocalId) {
                                // Offers, answers and candidates are only routed to peers already
                                // in the map; any that arrive before addPeer has stored the
                                // connection are dropped.
                                _peerConnections.value[roomMsg.senderPeerId]?.handleSignalingMessage(roomMsg)
                                    ?: Log.w(
                                        "$TAG: Received offer from unknown peer ${roomMsg.senderPeerId}. Ignoring.",
                                    )
                            }
                        is RoomMessage.Answer ->
                            if (roomMsg.senderPeerId != currentLocalId) {
                                _peerConnections.value[roomMsg.senderPeerId]?.handleSignalingMessage(roomMsg)
                                    ?: Log.w(
                                        "$TAG: Received answer from unknown peer ${roomMsg.senderPeerId}. Ignoring.",
                                    )
                            }
                        is RoomMessage.IceCandidate ->
                            if (roomMsg.senderPeerId != currentLocalId) {
                                _peerConnections.value[roomMsg.senderPeerId]?.handleSignalingMessage(roomMsg)
                                    ?: Log.w(
                                        "$TAG: Received ICE candidate from unknown peer ${roomMsg.senderPeerId}. Ignoring.",
                                    )
                            }
                        else -> Log.v("$TAG: Ignored signaling message type: ${roomMsg::class.simpleName}")
                    }
                }
            }
        if (VERBOSE.value) {
            Log.d("$TAG: Signaling listener started.")
        }
    }

    private fun stopSignalingListener() {
        if (VERBOSE.value) {
            Log.d("$TAG: Stopping signaling listener.")
        }
        signalingListenerJob?.cancel("Stopping listener")
        signalingListenerJob = null
    }

    private fun observePeerConnection(connection: ManagedPeerConnection) {
        val remotePeerId = connection.remotePeerId
        if (VERBOSE.value) {
            Log.d("$TAG: Observing connection to $remotePeerId")
        }
        // These collectors keep the flows active; the values are not used.
        scope.launch { connection.connectionState.collect { state -> } }
        scope.launch {
            connection.dataChannelEventFlow.collect { channelEvent ->
                if (channelEvent is DataChannelInternalMessage.StateChanged) {
                    if (channelEvent.state == DataChannelState.OPEN) {
                        // Only the transition to OPEN is forwarded; other channel states are not
                        // reported.
                        _dataChannelOpenedFlow.tryEmit(remotePeerId)
                    }
                } else if (channelEvent is DataChannelMessage) {
                    _incomingDataMessages.tryEmit(remotePeerId to channelEvent)
                }
            }
        }
        scope.launch {
            connection.iceConnectionState.collect { state -> }
        }
    }

    private fun removeAllPeers(reason: String) {
        if (VERBOSE.value) {
            Log.d("$TAG: Removing all peers. Reason: $reason")
        }
        var connectionsToDispose = emptyList<ManagedPeerConnection>()
        // Swaps in an empty map atomically and keeps the old values, so every connection is
        // disposed exactly once even if peers are removed concurrently.
        _peerConnections.update { currentMap ->
            connectionsToDispose = currentMap.values.toList()
            emptyMap()
        }
        connectionsToDispose.forEach { connection ->
            scope.launch { connection.dispose() }
        }
    }
}
