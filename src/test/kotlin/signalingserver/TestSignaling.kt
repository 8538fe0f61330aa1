package signalingserver

import java.io.File

/**
 * Starts the signaling server stand-in on [port] (0: a free one) and makes this JVM trust it. Every test uses
 * the same folder, so all of them (one surefire JVM) trust the one certificate it holds.
 */
fun startTestSignalingServer(port: Int = 0): SignalingServer {
    val tlsDir = File(System.getProperty("java.io.tmpdir"), "coopcursors-test-tls")
    val server = startSignalingServer(port, tlsDir)
    // Set before any client connects: the default SSL context reads these properties once, when it
    // is first created.
    System.setProperty("javax.net.ssl.trustStore", File(tlsDir, "truststore.p12").path)
    System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD)
    return server
}
