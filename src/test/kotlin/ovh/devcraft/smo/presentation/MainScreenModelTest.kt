package ovh.devcraft.smo.presentation

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import ovh.devcraft.desktop.config.ConfigManager
import ovh.devcraft.desktop.signalingclient.SignalingClient
import ovh.devcraft.desktop.webrtc.mesh.WebRTCMeshManager
import ovh.devcraft.smo.buildconfig.BuildConfig
import ovh.devcraft.smo.data.DisplayManager
import ovh.devcraft.smo.data.LocalPeerRepository
import ovh.devcraft.smo.data.webrtc.WebRTCMeshController
import ovh.devcraft.smo.domain.Config
import ovh.devcraft.smo.domain.OverlayController
import ovh.devcraft.smo.presentation.ConnectButtonState.CAN_CONNECT
import ovh.devcraft.smo.presentation.ConnectButtonState.CAN_DISCONNECT
import ovh.devcraft.smo.presentation.ElectionSinkButtonState.CAN_DEMOTE
import ovh.devcraft.smo.presentation.ElectionSinkButtonState.CAN_PROMOTE
import ovh.devcraft.smo.presentation.ElectionSinkButtonState.SINK_ELECTED
import ovh.devcraft.smo.ui.MainScreen
import ovh.devcraft.smo.ui.ScreenModelResultCollector
import ovh.devcraft.webrtc.coopcursors.Peer
import signalingserver.startTestSignalingServer

/** The main screen's rules, through MainScreenModel built from the program's real classes. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MainScreenModelTest {
    /**
     * With PER_CLASS, one model and one server serve every test. Each test leaves the buttons as
     * CAN_CONNECT and enabled.
     */
    private val server = startTestSignalingServer()
    private val configManager: ConfigManager<Config>
    private val model: MainScreenModel
    private val uiScope = CoroutineScope(Dispatchers.Default)
    private val userHome = System.getProperty("user.home")

    init {
        // The home must be set before the ConfigManager is built, so the config file is written
        // under it.
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        configManager = ConfigManager(BuildConfig.APP_NAME, Config.serializer(), { Config() })
        val displayManager = DisplayManager()
        val localPeerRepository = LocalPeerRepository(configManager, displayManager)
        val controller = WebRTCMeshController(WebRTCMeshManager(SignalingClient("localhost:${server.port}")), localPeerRepository)
        model = MainScreenModel(configManager, controller, localPeerRepository, displayManager,
            OverlayController(displayManager, localPeerRepository, controller))
        // As MainScreen does: the model's results are applied to its state.
        uiScope.launch { model.screenModelResultFlow.collect(ScreenModelResultCollector(model, MainScreen())) }
    }

    @AfterAll
    fun tearDown() {
        uiScope.cancel()
        server.stop()
        System.setProperty("user.home", userHome)
    }

    /**
     * model.state is polled every 50 ms for up to 20 s.
     */
    private suspend fun awaitState(what: String, condition: (MainScreenState) -> Boolean) {
        try {
            withTimeout(20_000) { while (!condition(model.state)) delay(50) }
        } catch (e: Exception) {
            // The timeout is rethrown as a failure that names the step and the last state seen.
            throw AssertionError("$what, state: ${model.state}", e)
        }
    }

    @Test
    fun `connect, promote, relinquish and disconnect set the buttons`() = runBlocking {
        awaitState("initially") { it.connectButtonState == CAN_CONNECT && it.connectButtonEnabled && !it.sinkElectionButtonEnabled }
        model.onUIEvent(MainScreenEvent.ConnectClicked)
        awaitState("connected") {
            it.connectButtonState == CAN_DISCONNECT && it.connectButtonEnabled &&
                it.sinkElectionButtonState == CAN_PROMOTE && it.sinkElectionButtonEnabled
        }
        // The same click promotes, and below it relinquishes.
        model.onUIEvent(MainScreenEvent.ElectionButtonClicked)
        awaitState("promoted") { it.sinkElectionButtonState == CAN_DEMOTE && it.sinkElectionButtonEnabled }
        model.onUIEvent(MainScreenEvent.ElectionButtonClicked)
        awaitState("relinquished") { it.sinkElectionButtonState == CAN_PROMOTE && it.sinkElectionButtonEnabled }
        model.onUIEvent(MainScreenEvent.ConnectClicked)
        awaitState("disconnected") {
            it.connectButtonState == CAN_CONNECT && it.connectButtonEnabled && !it.sinkElectionButtonEnabled
        }
    }

    @Test
    fun `a room id that is not a UUID disables Connect`() {
        assertTrue(model.state.isRoomUuidValid)
        model.onUIEvent(MainScreenEvent.RoomUuidChanged("not-a-uuid"))
        assertFalse(model.state.isRoomUuidValid)
        assertFalse(model.state.connectButtonEnabled)
        model.onUIEvent(MainScreenEvent.RoomUuidChanged("123e4567-e89b-12d3-a456-426614174000"))
        assertTrue(model.state.isRoomUuidValid)
        assertTrue(model.state.connectButtonEnabled)
        // While connecting, a valid room id leaves the button disabled.
        model.state = model.state.copy(connectButtonState = ConnectButtonState.CONNECTING, connectButtonEnabled = false)
        model.onUIEvent(MainScreenEvent.RoomUuidChanged("123e4567-e89b-12d3-a456-426614174001"))
        assertFalse(model.state.connectButtonEnabled)
        // The connect button is restored for the other tests sharing this model.
        model.state = model.state.copy(connectButtonState = CAN_CONNECT, connectButtonEnabled = true)
    }

    @Test
    fun `a changed shortcut is saved to the config`() = runBlocking {
        model.handleShortcutChange("ToggleClickSending", "Ctrl + K")
        val file = configManager.configDirPath.resolve("config.json").toFile()
        // The save happens asynchronously, so the test waits until the file holds the new
        // shortcut.
        withTimeout(10_000) { while (!(file.exists() && "Ctrl + K" in file.readText())) delay(50) }
        val saved = configManager.config()
        assertEquals("Ctrl + K", saved.clickSendingToggleShortcut)
        // Shortcuts that were not changed keep their defaults.
        assertEquals(Config().overlayToggleShortcut, saved.overlayToggleShortcut)
    }

    @Test
    fun `the elected sink and the mesh state decide the election button`() {
        val connected = MainScreenState(localPeer = Peer(uuid = "me"), connectButtonState = CAN_DISCONNECT)
        // Results are applied directly, without the collector. A capacity of 1 lets one error be
        // sent with no receiver.
        fun MainScreenModelResult.applied(state: MainScreenState = connected, errors: Channel<String> = Channel(1)) =
            processScreenModelResult(state, errors)
        val peers = listOf(Peer(uuid = "other") to 12)

        fun sinkIs(uuid: String?) = MainScreenModelResult.RemotePeersChanged(RemotePeers(peers, uuid)).applied()!!
        assertEquals(CAN_DEMOTE to true, sinkIs("me").let { it.sinkElectionButtonState to it.sinkElectionButtonEnabled })
        assertEquals(SINK_ELECTED to false, sinkIs("other").let { it.sinkElectionButtonState to it.sinkElectionButtonEnabled })
        assertEquals(CAN_PROMOTE to true, sinkIs(null).let { it.sinkElectionButtonState to it.sinkElectionButtonEnabled })
        assertEquals(peers, sinkIs(null).displayedConnectedPeers.peers)

        // Not connected: the peers are shown, the election button is left as it is.
        val notConnected = MainScreenModelResult.RemotePeersChanged(RemotePeers(peers, "other")).applied(MainScreenState())!!
        assertEquals(CAN_PROMOTE to false, notConnected.sinkElectionButtonState to notConnected.sinkElectionButtonEnabled)
        // Connected while another peer is the sink keeps the election button disabled.
        val reconnected = MainScreenModelResult.Connected.applied(MainScreenState(sinkElectionButtonState = SINK_ELECTED))!!
        assertTrue(reconnected.connectButtonEnabled)
        assertFalse(reconnected.sinkElectionButtonEnabled)
        // Disconnected empties the peers and resets the election.
        val disconnected = MainScreenModelResult.Disconnected.applied(sinkIs("other"))!!
        assertEquals(RemotePeers(), disconnected.displayedConnectedPeers)
        assertEquals(CAN_PROMOTE to false, disconnected.sinkElectionButtonState to disconnected.sinkElectionButtonEnabled)
        // An error leaves the state and goes to the snackbar's channel.
        val errors = Channel<String>(1)
        assertNull(MainScreenModelResult.Error("boom").applied(errors = errors))
        assertEquals("boom", errors.tryReceive().getOrNull())
    }
}
