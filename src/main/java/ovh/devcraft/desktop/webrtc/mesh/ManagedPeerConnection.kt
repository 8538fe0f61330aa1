package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelInit
import dev.onvoid.webrtc.RTCDataChannelObserver
import dev.onvoid.webrtc.RTCDataChannelState
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

import ovh.devcraft.desktop.log.Log
import ovh.devcraft.smo.data.webrtc.DataChannelBuffers
import ovh.devcraft.webrtc.coopcursors.DataChannelMessage
import ovh.devcraft.webrtc.signaling.RoomMessage

/**
 * One WebRTC peer connection to a remote peer of the room, with its single data channel.
 *
 * The side that calls [initiateOffer] creates the data channel; the other side receives it with
 * the offer. Local SDP and ICE candidates go to the remote peer through the signaling client as
 * RoomSDP ("OFFER"/"ANSWER") and RoomICE; the candidates are only sent once the SDP is out.
 */
class ManagedPeerConnection(
    private val localPeerId: String,
    val remotePeerId: String,
    private val signalingClient: SignalingClientInterface,
    rtcConfiguration: RTCConfiguration,
    factory: PeerConnectionFactory,
    parentScope: CoroutineScope,
    private val roomUuid: String,
) {
    private val scope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]))

    private val _peerConnectionState = MutableStateFlow(RTCPeerConnectionState.NEW)

    /** Connection states; the flow ends after CLOSED, so its collectors end with the connection. */
    val peerConnectionState: Flow<RTCPeerConnectionState> =
        _peerConnectionState.transformWhile { state ->
            emit(state)
            state != RTCPeerConnectionState.CLOSED
        }

    /** Buffered until collected, so an opening before the collector starts is not lost. */
    private val dataChannelOpenChannel = Channel<Unit>(Channel.UNLIMITED)
    val onDataChannelOpen: Flow<Unit> = dataChannelOpenChannel.receiveAsFlow()
    private val dataChannelOpened = AtomicBoolean(false)

    private val incomingChannel = Channel<DataChannelMessage>(Channel.UNLIMITED)
    val incomingDataMessages: Flow<DataChannelMessage> = incomingChannel.receiveAsFlow()

    /** Completed once the local offer or answer went out; candidates wait for it. */
    private val localDescriptionSent = CompletableDeferred<Unit>()

    /** Guards the data channel between sending and disposing. */
    private val dataChannelLock = Any()
    private var dataChannel: RTCDataChannel? = null

    private val peerConnection: RTCPeerConnection =
        factory.createPeerConnection(
            rtcConfiguration,
            object : PeerConnectionObserver {
                override fun onIceCandidate(candidate: RTCIceCandidate) {
                    scope.launch {
                        localDescriptionSent.await()
                        signalingClient.sendMessage(
                            RoomMessage.RoomICE(
                                room = roomUuid,
                                from = localPeerId,
                                to = remotePeerId,
                                candidate = candidate.sdp,
                                serverUrl = candidate.serverUrl,
                                sdpMid = candidate.sdpMid,
                                sdpMLineIndex = candidate.sdpMLineIndex,
                            ),
                        )
                    }
                }

                override fun onConnectionChange(state: RTCPeerConnectionState) {
                    _peerConnectionState.value = state
                }

                override fun onDataChannel(channel: RTCDataChannel) {
                    Log.d("ManagedPeerConnection: Data channel '${channel.label}' received from $remotePeerId")
                    setupDataChannel(channel)
                }
            },
        )

    /** Creates the data channel and the offer, and sends the offer to the remote peer. */
    suspend fun initiateOffer() {
        setupDataChannel(peerConnection.createDataChannel(DATA_CHANNEL_LABEL, RTCDataChannelInit()))
        val offer = suspendCancellableCoroutine { continuation ->
            peerConnection.createOffer(RTCOfferOptions(), SdpCreatedObserver(continuation))
        }
        setLocalDescription(offer)
        sendLocalDescription("OFFER", offer)
    }

    /** Takes the remote peer's RoomSDP (an offer is answered) or RoomICE. */
    suspend fun handleSignalingMessage(message: RoomMessage) {
        when (message) {
            is RoomMessage.RoomSDP -> when (message.typeSDP) {
                "OFFER" -> {
                    setRemoteDescription(RTCSessionDescription(RTCSdpType.OFFER, message.data))
                    val answer = suspendCancellableCoroutine { continuation ->
                        peerConnection.createAnswer(RTCAnswerOptions(), SdpCreatedObserver(continuation))
                    }
                    setLocalDescription(answer)
                    sendLocalDescription("ANSWER", answer)
                }

                "ANSWER" -> setRemoteDescription(RTCSessionDescription(RTCSdpType.ANSWER, message.data))
                else -> Log.w("ManagedPeerConnection: Unknown SDP type ${message.typeSDP} from $remotePeerId")
            }

            is RoomMessage.RoomICE -> message.candidate?.let { candidate ->
                peerConnection.addIceCandidate(
                    RTCIceCandidate(message.sdpMid, message.sdpMLineIndex, candidate, message.serverUrl),
                )
            }

            else -> Log.w("ManagedPeerConnection: Ignored signaling message ${message::class.simpleName}")
        }
    }

    /** Sends the JSON of the message over the data channel; dropped while the channel is not open. */
    suspend fun sendDataMessage(message: DataChannelMessage) {
        val buffer = DataChannelBuffers.acquire()
        try {
            buffer.put(Json.encodeToString(DataChannelMessage.serializer(), message).toByteArray())
            buffer.flip()
            synchronized(dataChannelLock) {
                val channel = dataChannel
                if (channel == null || channel.state != RTCDataChannelState.OPEN) {
                    Log.w("ManagedPeerConnection: Data channel to $remotePeerId not open, message dropped.")
                } else {
                    // The slice holds just the encoded bytes, so no more than those goes out.
                    channel.send(RTCDataChannelBuffer(buffer.slice(), false))
                }
            }
        } finally {
            DataChannelBuffers.release(buffer)
        }
    }

    /** Closes the data channel and the connection and ends this connection's flows. */
    fun dispose() {
        Log.i("ManagedPeerConnection: Disposing connection to $remotePeerId")
        synchronized(dataChannelLock) {
            dataChannel?.let { channel ->
                channel.unregisterObserver()
                channel.close()
                channel.dispose()
            }
            dataChannel = null
        }
        peerConnection.close()
        _peerConnectionState.value = RTCPeerConnectionState.CLOSED
        dataChannelOpenChannel.close()
        incomingChannel.close()
        scope.cancel()
    }

    private fun setupDataChannel(channel: RTCDataChannel) {
        synchronized(dataChannelLock) { dataChannel = channel }
        channel.registerObserver(
            object : RTCDataChannelObserver {
                override fun onBufferedAmountChange(previousAmount: Long) = Unit

                override fun onStateChange() {
                    if (channel.state == RTCDataChannelState.OPEN) {
                        signalDataChannelOpen()
                    }
                }

                override fun onMessage(buffer: RTCDataChannelBuffer) {
                    val bytes = ByteArray(buffer.data.remaining())
                    buffer.data.get(bytes)
                    try {
                        incomingChannel.trySend(Json.decodeFromString(DataChannelMessage.serializer(), bytes.decodeToString()))
                    } catch (e: SerializationException) {
                        Log.e("ManagedPeerConnection: Undecodable message from $remotePeerId: ${e.message}", e)
                    }
                }
            },
        )
        // A channel received with the offer may already be open when its observer is registered.
        if (channel.state == RTCDataChannelState.OPEN) {
            signalDataChannelOpen()
        }
    }

    private fun signalDataChannelOpen() {
        if (dataChannelOpened.compareAndSet(false, true)) {
            dataChannelOpenChannel.trySend(Unit)
        }
    }

    private suspend fun sendLocalDescription(typeSDP: String, description: RTCSessionDescription) {
        signalingClient.sendMessage(RoomMessage.RoomSDP(roomUuid, localPeerId, remotePeerId, typeSDP, description.sdp))
        localDescriptionSent.complete(Unit)
    }

    private suspend fun setLocalDescription(description: RTCSessionDescription) =
        suspendCancellableCoroutine { continuation ->
            peerConnection.setLocalDescription(description, SdpSetObserver(continuation))
        }

    private suspend fun setRemoteDescription(description: RTCSessionDescription) =
        suspendCancellableCoroutine { continuation ->
            peerConnection.setRemoteDescription(description, SdpSetObserver(continuation))
        }

    private class SdpCreatedObserver(
        private val continuation: CancellableContinuation<RTCSessionDescription>,
    ) : CreateSessionDescriptionObserver {
        override fun onSuccess(description: RTCSessionDescription) = continuation.resume(description)

        override fun onFailure(error: String) = continuation.resumeWithException(IllegalStateException(error))
    }

    private class SdpSetObserver(
        private val continuation: CancellableContinuation<Unit>,
    ) : SetSessionDescriptionObserver {
        override fun onSuccess() = continuation.resume(Unit)

        override fun onFailure(error: String) = continuation.resumeWithException(IllegalStateException(error))
    }

    private companion object {
        const val DATA_CHANNEL_LABEL = "data"
    }
}
