/*
 * Stand-in for the CoopCursors signaling server (the maker's server can't be had).
 * Serves wss://localhost:<port>/ws with a self-signed certificate (SAN dns:localhost) and relays the
 * JSON RoomMessages that SignalingClient writes between the peers of each room: NewPeer and PeerLeft
 * go to the rest of the room, RoomSDP and RoomICE to their `to`, Ping only (re)binds the sender.
 */
package signalingserver

import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.network.tls.certificates.saveToFile
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.File
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import ovh.devcraft.webrtc.signaling.RoomMessage

/** Password of both stores that [createKeyStores] writes. */
const val STORE_PASSWORD = "coopcursors"
private const val KEY_ALIAS = "signaling"

/**
 * Relays the messages of each room between the websockets of its peers.
 */
class SignalingServer(port: Int, keyStore: KeyStore) {

    /** room uuid -> (peer uuid -> that peer's current socket) */
    private val rooms = ConcurrentHashMap<String, ConcurrentHashMap<String, DefaultWebSocketServerSession>>()

    /** One message at a time, so of two peers joining together exactly one hears of the other. */
    private val relayLock = Mutex()

    private val server = embeddedServer(Netty, configure = {
        sslConnector(keyStore, KEY_ALIAS, { STORE_PASSWORD.toCharArray() }, { STORE_PASSWORD.toCharArray() }) {
            this.port = port
        }
    }) {
        install(WebSockets)
        routing {
            webSocket("/ws") { serve(this) }
        }
    }

    /** The port listened on (the one picked by the system when 0 was asked). */
    val port: Int get() = runBlocking { server.engine.resolvedConnectors().first().port }

    /** Peers whose socket is currently bound in [room]. */
    fun peers(room: String): Set<String> = rooms[room]?.keys?.toSet() ?: emptySet()

    fun start(): SignalingServer {
        server.start(wait = false)
        println("Signaling server listening on wss://localhost:$port/ws")
        return this
    }

    fun stop() = server.stop(100, 1000)

    private suspend fun serve(session: DefaultWebSocketServerSession) {
        var bound: Pair<String, String>? = null
        try {
            for (frame in session.incoming) {
                val text = (frame as? Frame.Text)?.readText() ?: continue
                val message = runCatching { Json.decodeFromString<RoomMessage>(text) }.getOrElse {
                    println("Signaling server: dropped unreadable message: $it")
                    continue
                }
                bound = message.room to message.from
                relayLock.withLock { relay(session, message, text) }
                if (message is RoomMessage.PeerLeft) {
                    // The client ends its reconnect loop once its session ends after PeerLeft.
                    session.close(CloseReason(CloseReason.Codes.NORMAL, "PeerLeft"))
                    break
                }
            }
        } finally {
            bound?.let { (room, peer) -> rooms[room]?.remove(peer, session) }
        }
    }

    private suspend fun relay(session: DefaultWebSocketServerSession, message: RoomMessage, text: String) {
        val room = rooms.computeIfAbsent(message.room) { ConcurrentHashMap() }
        // Every message binds its sender to this socket, so a client that reconnected is found
        // again from its ping.
        room[message.from] = session
        when (message) {
            is RoomMessage.NewPeer -> room.sendToOthers(message.from, text)
            is RoomMessage.PeerLeft -> {
                room.remove(message.from, session)
                room.sendToOthers(message.from, text)
            }
            is RoomMessage.TargetedRoomMessage -> room[message.to]?.sendQuietly(text)
            is RoomMessage.Ping -> Unit
        }
    }

    private suspend fun Map<String, DefaultWebSocketServerSession>.sendToOthers(from: String, text: String) =
        forEach { (peer, session) -> if (peer != from) session.sendQuietly(text) }

    private suspend fun DefaultWebSocketServerSession.sendQuietly(text: String) {
        runCatching { send(Frame.Text(text)) }.onFailure { println("Signaling server: relay failed: $it") }
    }
}

/**
 * Writes `keystore.p12` (self-signed certificate for localhost, used by the server) and
 * `truststore.p12` (that certificate only, for the program's JVM) into [dir], unless both are
 * already there. Returns the key store.
 */
fun createKeyStores(dir: File): KeyStore {
    dir.mkdirs()
    val keyStoreFile = File(dir, "keystore.p12")
    val trustStoreFile = File(dir, "truststore.p12")
    if (!keyStoreFile.exists() || !trustStoreFile.exists()) {
        val keyStore = buildKeyStore {
            certificate(KEY_ALIAS) {
                password = STORE_PASSWORD
                domains = listOf("localhost")
            }
        }
        keyStore.saveToFile(keyStoreFile, STORE_PASSWORD)
        val trustStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry(KEY_ALIAS, keyStore.getCertificate(KEY_ALIAS))
        }
        trustStoreFile.outputStream().use { trustStore.store(it, STORE_PASSWORD.toCharArray()) }
    }
    return KeyStore.getInstance(KeyStore.getDefaultType()).apply {
        keyStoreFile.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) }
    }
}

/**
 * Creates the stores in [tlsDir] if needed and starts a server on [port] (0 picks a free one).
 * A client JVM trusts it with javax.net.ssl.trustStore=<tlsDir>/truststore.p12 and
 * javax.net.ssl.trustStorePassword=[STORE_PASSWORD].
 */
fun startSignalingServer(port: Int, tlsDir: File): SignalingServer =
    SignalingServer(port, createKeyStores(tlsDir)).start()

/** Arguments: [port (default 8443)] [folder of the stores (default ./signaling-tls)]. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8443
    val tlsDir = File(args.getOrNull(1) ?: "signaling-tls").absoluteFile
    startSignalingServer(port, tlsDir)
    println(
        "Start CoopCursors with -Dcoopcursors.signaling.host=localhost:$port " +
            "-Djavax.net.ssl.trustStore=${File(tlsDir, "truststore.p12").path} " +
            "-Djavax.net.ssl.trustStorePassword=$STORE_PASSWORD"
    )
    Thread.currentThread().join()
}
