/*
 * Maintains a mesh of WebRTC peer connections, one ManagedPeerConnection per remote peer id, kept
 * in an immutable map inside a StateFlow and used only for data channels. connect records the
 * local id and room, starts a collector on the signaling client's connection state, and asks the
 * client to connect, sending a NewPeer message once the first link is up. addPeer builds a
 * connection, inserts it into the map, launches three observers on it and starts an offer.
 * removePeer and removeAllPeers take entries out of the map first and dispose them afterwards in
 * launched coroutines. All coroutines share one supervisor scope, and results reach callers
 * through the public state, message and error flows.
 */
package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule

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
    internal val signalingInterface: SignalingClientInterface,
    stunUrls: List<String> = listOf("stun:stun.l.google.com:19302"), // Serveur STUN par défaut
    turnServers: List<RTCIceServer> = emptyList(), // Serveurs TURN optionnels
) {
    companion object {
        /**
         * Shared by every instance and read on each call, so switching it at runtime turns the
         * debug logs on or off at once; it gates logging only.
         */
        val VERBOSE = MutableStateFlow(true)
        const val TAG = "WebRTCMeshManager"
    }

    // Gestionnaire d'exceptions global pour les coroutines lancées par ce manager
    private val exceptionHandler = MeshExceptionHandler(CoroutineExceptionHandler.Key, this)

    /**
     * The SupervisorJob keeps one failing child, such as a peer observer, from cancelling the
     * other coroutines in this scope.
     */
    internal val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + exceptionHandler + CoroutineName("WebRTCMeshManager"),
    )

    // --- États et flux de données publics ---
    internal val _managerState = MutableStateFlow(MeshState.DISCONNECTED)
    val managerState: StateFlow<MeshState> = _managerState.asStateFlow()

    // État combiné des connexions pour observation externe facile
    internal val _peerConnections = MutableStateFlow<Map<String, ManagedPeerConnection>>(emptyMap())
    internal val connections: StateFlow<Map<String, ManagedPeerConnection>> = _peerConnections.asStateFlow()
    /**
     * flatMapLatest drops the previous combine whenever the map changes. For peers a and b it
     * emits {a=stateA, b=stateB} each time either state changes. The empty case emits an empty map
     * directly through flowOf. WhileSubscribed(5000) keeps the upstream running for 5 s after the
     * last subscriber leaves.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val peerConnectionStates: StateFlow<Map<String, PeerConnectionState>> = _peerConnections
        .flatMapLatest { map ->
            if (map.isEmpty()) {
                flowOf(emptyMap())
            } else {
                combine(map.values.map { it.peerConnectionState.map { state -> it.remotePeerId to state.toPeerConnectionState() } }) {
                        pairs ->
                    pairs.toMap()
                }
            }
        }
        .stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /**
     * A new subscriber first receives up to the last 10 messages. Replay plus extra capacity gives
     * 60 slots. Once these are full, the oldest entry is dropped, so tryEmit never fails here.
     */
    internal val _incomingDataMessages =
        MutableSharedFlow<Pair<String, DataChannelMessage>>(
            replay = 10,
            extraBufferCapacity = 50,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    val incomingDataMessages: SharedFlow<Pair<String, DataChannelMessage>> =
        _incomingDataMessages.asSharedFlow() // Pair<remotePeerId, message>

    /**
     * With no replay, an id emitted while nobody collects is lost. With the default overflow
     * policy, tryEmit returns false and drops the id once 10 are buffered for slow collectors.
     */
    internal val _dataChannelOpenedFlow = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 10)
    val dataChannelOpenedFlow: SharedFlow<String> =
        _dataChannelOpenedFlow.asSharedFlow() // Emet remotePeerId quand son canal de données s'ouvre

    /**
     * An error emitted from init has no subscriber yet and is lost, so callers see that failure
     * only as managerState ERROR.
     */
    internal val _errorFlow = MutableSharedFlow<Throwable>(replay = 0, extraBufferCapacity = 10)
    val errorFlow: SharedFlow<Throwable> = _errorFlow.asSharedFlow()

    // --- Configuration WebRTC ---
    internal var peerConnectionFactory: PeerConnectionFactory? = null
    internal val rtcConfig: RTCConfiguration =
        RTCConfiguration().apply {
            // Each STUN URL becomes its own RTCIceServer, with the TURN servers appended. The
            // default list plus two TURN servers gives three ICE servers.
            iceServers = stunUrls.map { url -> RTCIceServer().apply { urls = listOf(url) } } + turnServers
        }

    // --- État interne ---
    private var signalingListenerJob: Job? = null
    private var signalingStateJob: Job? = null
    /**
     * Set by connect and left in place by disconnect, which clears only currentRoomUuid.
     */
    private var localPeerId: String? = null
    internal var currentRoomUuid: String? = null

    /**
     * On failure the factory stays null and the state becomes ERROR. connect then stops at its
     * null check, and addPeer does the same.
     */
    init {
        try {
            // Only data channels are used: the headless audio module needs no sound device (the
            // default one aborts the process where none can be opened).
            peerConnectionFactory = PeerConnectionFactory(HeadlessAudioDeviceModule())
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
        // ERROR is accepted as well as DISCONNECTED, so a failed manager can try connecting again.
        if (_managerState.value != MeshState.DISCONNECTED && _managerState.value != MeshState.ERROR) {
            Log.w("$TAG: Already connected or connecting (state: ${_managerState.value}).")
            return
        }
        if (peerConnectionFactory == null) {
            Log.e("$TAG: Cannot connect, PeerConnectionFactory is null.")
            _managerState.value = MeshState.ERROR
            return
        }

        // Stored before any coroutine starts, because addPeer reads both values to build
        // connections.
        this.localPeerId = localPeerId
        this.currentRoomUuid = roomUuid // Stocker l'UUID de la salle actuelle
        _managerState.value = MeshState.CONNECTING
        Log.i("$TAG: Connecting with localPeerId: $localPeerId to room: $roomUuid")

        // One collector per connect: the previous one is cancelled here and by disconnect.
        signalingStateJob?.cancel()
        signalingStateJob = scope.launch { // Observer l'état de la connexion de l'interface de signalisation
            // The collector receives the manager itself and the local id.
            signalingInterface.connectionState.collect(SignalingStateCollector(this@WebRTCMeshManager, localPeerId))
        }

        try {
            // If the connection attempt throws, the state collector launched above keeps running
            // until the next connect or disconnect cancels it.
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
        // A manager in CONNECTING or ERROR is still torn down, not only one that is CONNECTED.
        if (_managerState.value == MeshState.DISCONNECTED || _managerState.value == MeshState.DISCONNECTING) {
            Log.w("$TAG: Already disconnected or disconnecting.")
            return
        }
        _managerState.value = MeshState.DISCONNECTING

        // Signaling messages stop being handled before the peers are removed, and before the state
        // is set to DISCONNECTED.
        stopSignalingListener()
        try {
            signalingInterface.disconnectClient()
        } catch (e: Throwable) {
            Log.e("$TAG: Error during signaling disconnect: ${e.message}", e)
        }

        removeAllPeers("Manager disconnected")

        _managerState.value = MeshState.DISCONNECTED
        // Cancelled after the state is set to DISCONNECTED.
        signalingStateJob?.cancel()
        currentRoomUuid = null // Réinitialiser l'UUID de la salle
        Log.i("$TAG: Disconnected.")
    }

    suspend fun addPeer(remotePeerId: String) {
        val currentLocalId = localPeerId
        val currentRoom = currentRoomUuid
        // Guards run in order: state, then ids, then self, then duplicate, then factory. Only the
        // id and factory failures move the manager to ERROR; the others just log and return.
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
        // This cheap early check avoids building a connection for a duplicate. The update below
        // checks again, because another caller may insert the same id in between.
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
        // Built before the map update. If the update finds the id already taken, this unused
        // connection is disposed.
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
        // The update lambda can be retried when another thread changes the map first, so it only
        // sets the flag; dispose and observe run once, after it.
        _peerConnections.update { currentMap ->
            if (currentMap.containsKey(remotePeerId)) {
                addedSuccessfully = false
                currentMap
            } else {
                addedSuccessfully = true
                currentMap + (remotePeerId to newPeerConnection)
            }
        }

        if (addedSuccessfully) {
            // Observers start only for the connection that actually entered the map.
            observePeerConnection(newPeerConnection)
            try {
                newPeerConnection.initiateOffer()
            } catch (e: Throwable) {
                Log.e("$TAG: Failed to initiate offer for peer $remotePeerId: ${e.message}", e)
                // On failure, removePeer takes the entry out of the map and disposes it, which
                // also ends its observers.
                removePeer(remotePeerId, "Offer initiation failed")
                _errorFlow.tryEmit(e)
            }
        } else {
            Log.w("$TAG: Peer $remotePeerId was added concurrently, aborting duplicate add.")
            newPeerConnection.dispose()
        }
    }

    /**
     * This does not suspend. An unknown id leaves the map unchanged and disposes nothing.
     */
    fun removePeer(remotePeerId: String, reason: String = "Peer removed") {
        if (VERBOSE.value) {
            Log.d("$TAG: Removing peer $remotePeerId, Reason: $reason")
        }
        var connectionToDispose: ManagedPeerConnection? = null
        // A retried lambda overwrites the captured value, so only the connection removed by the
        // successful attempt is disposed.
        _peerConnections.update { currentMap ->
            connectionToDispose = currentMap[remotePeerId]
            currentMap - remotePeerId
        }
        connectionToDispose?.let { connection ->
            scope.launch { connection.dispose() }
        }
    }

    /**
     * Reads the current map once, so a peer removed right after the lookup still receives the send
     * attempt.
     */
    suspend fun sendMessage(remotePeerId: String, message: DataChannelMessage) {
        val connection = _peerConnections.value[remotePeerId]
        if (connection != null) {
            connection.sendDataMessage(message)
        } else {
            Log.w("$TAG: Cannot send message, peer $remotePeerId not found.")
        }
    }

    suspend fun broadcastMessage(message: DataChannelMessage) {
        // Peers added while the broadcast runs are not included. Sends run one after another in
        // map order.
        val connectionsSnapshot = _peerConnections.value.values.toList()
        if (connectionsSnapshot.isEmpty()) {
            return
        }
        connectionsSnapshot.forEach { connection ->
            try {
                connection.sendDataMessage(message)
            } catch (e: Throwable) {
                Log.e("$TAG: Failed to send broadcast message to ${connection.remotePeerId}: ${e.message}", e)
                // Cancellation is rethrown so the caller's cancellation is not reported as an
                // error. Any other failure is wrapped in an IOException, and the loop moves on to
                // the next peer.
                if (e is CancellationException) {
                    throw e
                }
                _errorFlow.tryEmit(IOException("Broadcast failed for ${connection.remotePeerId}", e))
            }
        }
    }

    // --- Logique de Signalisation Interne ---
    internal fun startSignalingListener(currentLocalId: String, currentRoom: String) {
        // Checking isActive, and not just null, lets a finished or cancelled job be replaced by a
        // new listener.
        if (signalingListenerJob?.isActive == true) {
            Log.d("$TAG: Signaling listener already active.")
            return
        }
        Log.i("$TAG: Starting signaling listener for room $currentRoom.")
        signalingListenerJob =
            scope.launch {
                // The collector gets the room, the local id, the listener coroutine's own scope
                // and the manager.
                signalingInterface.messagesReceived.collect(
                    SignalingMessageCollector(currentRoom, currentLocalId, this, this@WebRTCMeshManager),
                )
            }
        if (VERBOSE.value) {
            Log.d("$TAG: Signaling listener started.")
        }
    }

    internal fun stopSignalingListener() {
        if (VERBOSE.value) {
            Log.d("$TAG: Stopping signaling listener.")
        }
        signalingListenerJob?.cancel("Stopping listener")
        // Cleared so that the next startSignalingListener call always launches a fresh collector.
        signalingListenerJob = null
    }

    internal fun observePeerConnection(connection: ManagedPeerConnection) {
        val remotePeerId = connection.remotePeerId
        if (VERBOSE.value) {
            Log.d("$TAG: Observing connection to $remotePeerId")
        }
        // One collector per flow of the connection; each ends when the connection is disposed.
        scope.launch { observePeerConnectionState(connection, remotePeerId) }
        scope.launch { observeDataChannelOpen(connection, remotePeerId) }
        scope.launch { observeIncomingDataMessages(connection, remotePeerId) }
    }

    /**
     * Swaps the whole map for an empty one in a single update, then disposes every removed
     * connection in its own coroutine, so a slow dispose does not hold up the others.
     */
    internal fun removeAllPeers(reason: String) {
        if (VERBOSE.value) {
            Log.d("$TAG: Removing all peers. Reason: $reason")
        }
        var connectionsToDispose = emptyList<ManagedPeerConnection>()
        _peerConnections.update { currentMap ->
            connectionsToDispose = currentMap.values.toList()
            emptyMap()
        }
        connectionsToDispose.forEach { connection ->
            scope.launch { connection.dispose() }
        }
    }
}
