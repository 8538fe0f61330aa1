package ovh.devcraft.desktop.webrtc.mesh

import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ovh.devcraft.desktop.signalingclient.SignalingClient
import ovh.devcraft.smo.data.webrtc.DataChannelBuffers
import ovh.devcraft.webrtc.coopcursors.Ping
import ovh.devcraft.webrtc.coopcursors.Pong
import signalingserver.startTestSignalingServer

class WebRTCMeshManagerTest {

    @Test
    fun `two managers meet over the signaling server, exchange messages, and a PeerLeft removes the peer`() = runBlocking {
        val server = startTestSignalingServer()
        val room = UUID.randomUUID().toString()
        // No STUN server: the peers meet over this machine's host candidates.
        val a = WebRTCMeshManager(SignalingClient("localhost:${server.port}"), stunUrls = emptyList())
        val b = WebRTCMeshManager(SignalingClient("localhost:${server.port}"), stunUrls = emptyList())
        try {
            withTimeout(60.seconds) {
                // Both collectors start undispatched, so each is already waiting on its flow
                // before either manager connects.
                val aOpened = async(start = CoroutineStart.UNDISPATCHED) { a.dataChannelOpenedFlow.first() }
                val bOpened = async(start = CoroutineStart.UNDISPATCHED) { b.dataChannelOpenedFlow.first() }
                launch(Dispatchers.IO) { a.connect("a", room) }
                // b joins only once a is in the room, so a's side meets b as a newcomer.
                a.managerState.first { it == MeshState.CONNECTED }
                launch(Dispatchers.IO) { b.connect("b", room) }

                // Each side's first opened channel names the peer at its other end.
                assertEquals("b", aOpened.await())
                assertEquals("a", bOpened.await())
                a.peerConnectionStates.first { it == mapOf("b" to PeerConnectionState.CONNECTED) }
                b.peerConnectionStates.first { it == mapOf("a" to PeerConnectionState.CONNECTED) }

                a.sendMessage("b", Ping(sentAtEpoch = 42))
                assertEquals("a" to Ping(sentAtEpoch = 42), b.incomingDataMessages.first())
                b.broadcastMessage(Pong(pingSentAtEpoch = 42, pingReceivedAtEpoch = 43))
                assertEquals("b" to Pong(pingSentAtEpoch = 42, pingReceivedAtEpoch = 43), a.incomingDataMessages.first())

                // A PeerLeft for b, written by another client while b's link is still up, removes b.
                val leaving = SignalingClient("localhost:${server.port}")
                launch(Dispatchers.IO) { leaving.connectAndManageReconnections(room, "b") { leaving.disconnectClient() } }
                a.peerConnectionStates.first { it.isEmpty() }
                b.disconnect()
                a.disconnect()
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun `a send that finds every data channel buffer in use waits until one is released`() = runBlocking(Dispatchers.IO) {
        // These 100 buffers are taken to be the whole pool, so the acquire below has to wait.
        val buffers = List(100) { DataChannelBuffers.acquire() }
        val waiting = async { DataChannelBuffers.acquire() }
        // This gives the waiting acquire time to suspend before any buffer comes back.
        delay(100)
        withTimeout(5.seconds) {
            DataChannelBuffers.release(buffers.first())
            // The released buffer must wake the waiter within the timeout. The waiter's buffer is
            // then returned too.
            DataChannelBuffers.release(waiting.await())
        }
        // The rest go back so the pool is full again for later sends in the same JVM.
        buffers.drop(1).forEach { DataChannelBuffers.release(it) }
    }
}
