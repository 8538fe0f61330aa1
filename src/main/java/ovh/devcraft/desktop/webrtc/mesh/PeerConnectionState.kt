package ovh.devcraft.desktop.webrtc.mesh

/**
 * Mirrors RTCPeerConnectionState one to one, so mesh code avoids depending on the library type.
 */
enum class PeerConnectionState {
    NEW,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    FAILED,
    CLOSED
}
