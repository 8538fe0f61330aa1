package ovh.devcraft.smo.data.webrtc

import java.awt.Point
import java.awt.Rectangle
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.util.UUID
import javax.swing.SwingUtilities
import kotlin.math.abs
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ovh.devcraft.desktop.config.ConfigManager
import ovh.devcraft.desktop.cursorpoller.CursorPosition
import ovh.devcraft.desktop.nativehooks.MouseClickedEvent
import ovh.devcraft.desktop.signalingclient.SignalingClient
import ovh.devcraft.desktop.webrtc.mesh.MeshState
import ovh.devcraft.desktop.webrtc.mesh.WebRTCMeshManager
import ovh.devcraft.shared.input.MouseButton
import ovh.devcraft.smo.data.DisplayManager
import ovh.devcraft.smo.data.LocalPeerRepository
import ovh.devcraft.smo.domain.Config
import ovh.devcraft.smo.domain.PeerCursorContext
import ovh.devcraft.smo.openClickTargetWindow
import ovh.devcraft.webrtc.coopcursors.Pong
import signalingserver.startTestSignalingServer

/**
 * Controllers with their real mesh managers meeting in one room over the signaling stand-in.
 */
class WebRTCMeshControllerTest {
    /**
     * Each test instance gets its own server and room, so peers from other tests never meet these.
     */
    private val server = startTestSignalingServer()
    private val room = UUID.randomUUID().toString()
    private val userHome = System.getProperty("user.home")
    /**
     * With no collector, emits are dropped. With a slow one, up to 10 positions are buffered
     * without suspending.
     */
    private val cursorPositions = MutableSharedFlow<CursorPosition>(extraBufferCapacity = 10)

    init {
        // This runs before any controller() call, so every ConfigManager writes under the
        // temporary home.
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
    }

    @AfterTest
    fun stopServer() {
        server.stop()
        System.setProperty("user.home", userHome)
    }

    private fun controller(): WebRTCMeshController {
        val configManager = ConfigManager("CoopCursors", Config.serializer(), { Config() })
        // No STUN server: the peers meet over this machine's host candidates.
        val manager = WebRTCMeshManager(SignalingClient("localhost:${server.port}"), stunUrls = emptyList())
        return WebRTCMeshController(manager, LocalPeerRepository(configManager, DisplayManager()))
    }

    private suspend fun WebRTCMeshController.join(clicks: Channel<MouseClickedEvent> = Channel()) {
        // The overlay rectangle is fixed at 800 x 600 from the origin.
        connectToRoom(room, cursorPositions, MutableStateFlow(Rectangle(0, 0, 800, 600)), clicks)
        meshState.first { it == MeshState.CONNECTED }
    }

    private val WebRTCMeshController.uuid get() = localPeerRepository.localPeerFlow.value.uuid

    private suspend fun WebRTCMeshController.contextOf(other: WebRTCMeshController): PeerCursorContext =
        receivedPeers.map { peers -> peers.firstOrNull { it.uuid == other.uuid } }.filterNotNull().first()

    private suspend fun WebRTCMeshController.peerIds(vararg others: WebRTCMeshController) =
        receivedPeers.first { peers -> peers.map { it.uuid }.toSet() == others.map { it.uuid }.toSet() }

    @Test
    fun `peers are listed from the mesh states with their name, ping and cursor, and dropped when they leave`() = runBlocking {
        val a = controller()
        val b = controller()
        withTimeout(60.seconds) {
            a.localPeerRepository.localPeerUsernameChanged("alice")
            a.join()
            b.join()
            a.peerIds(b)
            val aSeenByB = b.contextOf(a)
            // "Connecting..." is the name shown until the peer's own details arrive.
            assertEquals("alice", aSeenByB.peer.first { it.name != "Connecting..." }.name)

            // A name change reaches the peer that already knows us.
            a.localPeerRepository.localPeerUsernameChanged("alicia")
            aSeenByB.peer.first { it.name == "alicia" }

            // The pinger's Ping/Pong gives a round-trip time; both clocks are the same here.
            val ping = aSeenByB.ping.first { it.rtt >= 0 }
            // With one clock, the offset cannot exceed the round trip.
            assertTrue(ping.rtt < 1000 && abs(ping.offset) <= ping.rtt, "$ping")

            // A Pong from a peer whose clock is 5 s ahead, held there 20 ms, 100 ms after our Ping.
            val sent = System.currentTimeMillis() - 100
            b.handleReceivedDataChannelMessage(a.uuid, Pong(sent, sent + 5_040, sent + 5_060))
            // This is read at once: the handler must have updated the ping before it returned.
            val computed = aSeenByB.ping.value
            // As NTP computes it: rtt = 100 − (5 060 − 5 040) = 80 and offset = ((5 040 − 0) + (5
            // 060 − 100)) / 2 = 5 000. The tolerances cover the time spent between reading the
            // clock and handling.
            assertTrue(abs(computed.rtt - 80) <= 20 && abs(computed.offset - 5_000) <= 10, "$computed")

            // Cursor positions go out once sending is switched on (the sender starts asynchronously).
            a.sendCursorPosition.value = true
            // The position is re-emitted until it arrives, because emits made before the sender
            // subscribes are lost.
            while (aSeenByB.cursorFlow.value.x != 12) {
                cursorPositions.emit(CursorPosition(12, 34))
                delay(100)
            }
            assertEquals(34, aSeenByB.cursorFlow.value.y)

            b.disconnect()
            a.peerIds()
            b.receivedPeers.first { it.isEmpty() }
            a.disconnect()
        }
    }

    @Test
    fun `sink election reaches all peers and a late joiner, performs the clicks sent to it, and is cleared when the sink leaves`() = runBlocking {
        val a = controller()
        val b = controller()
        val c = controller()
        // An unlimited channel lets the test send clicks without suspending.
        val aClicks = Channel<MouseClickedEvent>(Channel.UNLIMITED)
        withTimeout(90.seconds) {
            a.join(aClicks)
            b.join()
            a.peerIds(b)
            // The election only starts once each side lists the other.
            b.contextOf(a)

            a.promoteLocalPeerAsSink()
            assertEquals(a.uuid, a.electedSinkFlow.value)
            b.electedSinkFlow.first { it == a.uuid }

            // A peer joining later learns the current sink when its channel to the sink opens.
            c.join()
            c.electedSinkFlow.first { it == a.uuid }

            a.demoteLocalPeerAsSink()
            b.electedSinkFlow.first { it == null }
            c.electedSinkFlow.first { it == null }

            b.promoteLocalPeerAsSink()
            a.electedSinkFlow.first { it == b.uuid }
            c.electedSinkFlow.first { it == b.uuid }

            // A click sent to the sink is performed there: the window under that spot receives it.
            val frameClicks = Channel<MouseEvent>(Channel.UNLIMITED)
            val frame = openClickTargetWindow("under the sink's pointer", frameClicks)
            // This gives the window time to appear before the click is performed on it.
            delay(500)
            // The point (200, 150) lies inside the window at (100, 100, 300 x 200). The click is
            // sent from a, and b, now the sink, performs it.
            aClicks.send(MouseClickedEvent(200, 150, MouseButton.RIGHT))
            val click = withTimeout(10.seconds) { frameClicks.receive() }
            SwingUtilities.invokeAndWait { frame.dispose() }
            // AWT reports the right button as BUTTON3.
            assertEquals(Point(200, 150) to MouseEvent.BUTTON3, click.locationOnScreen to click.button)

            // The sink leaving the room clears it for the others, who keep each other.
            b.disconnect()
            a.peerIds(c)
            c.peerIds(a)
            a.electedSinkFlow.first { it == null }
            c.electedSinkFlow.first { it == null }
            // The leaving sink clears its own election as well.
            b.electedSinkFlow.first { it == null }
            a.disconnect()
            c.disconnect()
        }
    }
}
