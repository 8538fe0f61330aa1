package ovh.devcraft.desktop.webrtc.mesh

/**
 * Tracks only the signaling websocket link; peer links are tracked per peer with
 * PeerConnectionState.
 */
enum class MeshState {
    DISCONNECTED,       // Pas connecté au Websocket pour la signalisation
    CONNECTING,         // Tentative de connexion au sevrveur websocket pour la signalisation
    CONNECTED,          // Connecté au Webserver pour signalisation (mais peut-être plus de peer)
    DISCONNECTING,      // Entrain de fermer les connexions peers
    ERROR               // Etat d'erreur
    // Attention il n'existe pas d'etat "Peer Connecté"
}
