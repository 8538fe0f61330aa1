/*
 * Mirrors the library's six peer connection states as a local enum and converts between them by
 * matching same-named constants, so a round trip through both functions returns the value it
 * started with.
 */
package ovh.devcraft.desktop.webrtc.mesh

import dev.onvoid.webrtc.RTCPeerConnectionState

enum class PeerConnectionState {
    NEW,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    FAILED,
    CLOSED
}

/**
 * Exhaustive when with no else branch, so adding a constant to PeerConnectionState stops
 * compilation until a mapping is added here.
 */
fun PeerConnectionState.toRTCPeerConnectionState(): RTCPeerConnectionState {
    return when (this) {
        PeerConnectionState.NEW -> RTCPeerConnectionState.NEW
        PeerConnectionState.CONNECTING -> RTCPeerConnectionState.CONNECTING
        PeerConnectionState.CONNECTED -> RTCPeerConnectionState.CONNECTED
        PeerConnectionState.DISCONNECTED -> RTCPeerConnectionState.DISCONNECTED
        PeerConnectionState.FAILED -> RTCPeerConnectionState.FAILED
        PeerConnectionState.CLOSED -> RTCPeerConnectionState.CLOSED
    }
}
/**
 * Inverse of toRTCPeerConnectionState: each library constant maps to the local constant of the
 * same name.
 */
fun RTCPeerConnectionState.toPeerConnectionState(): PeerConnectionState {
    return when (this) {
        RTCPeerConnectionState.NEW -> PeerConnectionState.NEW
        RTCPeerConnectionState.CONNECTING -> PeerConnectionState.CONNECTING
        RTCPeerConnectionState.CONNECTED -> PeerConnectionState.CONNECTED
        RTCPeerConnectionState.DISCONNECTED -> PeerConnectionState.DISCONNECTED
        RTCPeerConnectionState.FAILED -> PeerConnectionState.FAILED
        RTCPeerConnectionState.CLOSED -> PeerConnectionState.CLOSED
    }
}
