package ovh.devcraft.smo.domain

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.Density
import com.github.kwhat.jnativehook.GlobalScreen
import java.awt.Point
import java.awt.Rectangle
import java.awt.Robot
import java.awt.event.InputEvent
import java.awt.event.KeyEvent.VK_ALT
import java.awt.event.KeyEvent.VK_C
import java.awt.event.KeyEvent.VK_CONTROL
import java.awt.event.KeyEvent.VK_SHIFT
import java.awt.event.KeyEvent.VK_SPACE
import java.awt.event.KeyEvent.VK_X
import java.awt.event.MouseEvent
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.TestInstance
import ovh.devcraft.desktop.config.ConfigManager
import ovh.devcraft.desktop.cursorpoller.CursorPosition
import ovh.devcraft.desktop.nativehooks.KeyEvent
import ovh.devcraft.desktop.nativehooks.KeyboardNativeHook
import ovh.devcraft.desktop.nativehooks.MouseClickedEvent
import ovh.devcraft.desktop.signalingclient.SignalingClient
import ovh.devcraft.desktop.webrtc.mesh.WebRTCMeshManager
import ovh.devcraft.shared.input.MouseButton
import ovh.devcraft.smo.FeatureState
import ovh.devcraft.smo.openClickTargetWindow
import ovh.devcraft.smo.buildconfig.BuildConfig
import ovh.devcraft.smo.data.DisplayManager
import ovh.devcraft.smo.data.LocalPeerRepository
import ovh.devcraft.smo.data.input.KeyEventShortcutMatcher
import ovh.devcraft.smo.data.webrtc.WebRTCMeshController
import ovh.devcraft.smo.ui.overlay.CursorsOverlay
import ovh.devcraft.webrtc.coopcursors.Peer

/**
 * The overlay, the global hooks and the X11 poller on the test's X display, driven by
 * java.awt.Robot as a user's pointer and keyboard would.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OverlayControllerTest {
    /**
     * With the PER_CLASS lifecycle, one robot, controller and native hook serve every test. Each
     * test puts back what it changes.
     */
    private val robot = Robot()
    private val displayManager = DisplayManager()
    private val localPeerRepository = LocalPeerRepository(configManager(), displayManager)
    private val controller = OverlayController(
        displayManager,
        localPeerRepository,
        WebRTCMeshController(WebRTCMeshManager(SignalingClient("localhost:1")), localPeerRepository)
    )

    private fun configManager(): ConfigManager<Config> {
        // The home is set before the ConfigManager is built, so the config goes to a temporary
        // directory.
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        return ConfigManager(BuildConfig.APP_NAME, Config.serializer(), { Config() })
    }

    private suspend fun awaitNativeHook() {
        // After registration, a short pause passes before the robot acts.
        withTimeout(10_000) { while (!GlobalScreen.isNativeHookRegistered()) delay(50) }
        delay(300)
    }

    @Test
    fun `the cursor positions pass only inside the overlay, relative to its top-left corner`() = runBlocking {
        controller.overlayRectFlow.value = Rectangle(100, 50, 300, 200)
        val positions = Channel<CursorPosition>(Channel.UNLIMITED)
        // Positions are copied into an unlimited channel, so none are lost while the test is
        // between receives.
        val collecting = launch(Dispatchers.IO) { controller.cursorPositionFlow.collect { positions.send(it) } }
        // The first position read after the pointer moved to (x, y), if any passes.
        suspend fun pointerAt(x: Int, y: Int): Pair<Int, Int>? {
            robot.mouseMove(x, y)
            delay(200)
            // Positions read before or during the move are discarded, so the next one reflects (x,
            // y).
            while (positions.tryReceive().isSuccess) Unit
            // A null result means nothing passed within 500 ms, that is, the point is outside the
            // overlay.
            return withTimeoutOrNull(500) { positions.receive() }?.let { it.x to it.y }
        }
        try {
            robot.mouseMove(150, 80)
            // The first position also waits for the poller to start.
            assertEquals(50 to 30, withTimeout(10_000) { positions.receive() }.let { it.x to it.y })
            assertNull(pointerAt(20, 20))
            // (399, 249) is the last pixel inside: 100 + 300 − 1 and 50 + 200 − 1, which is (299,
            // 199) relative to the corner.
            assertEquals(299 to 199, pointerAt(399, 249))
            // The right and bottom edges are outside.
            assertNull(pointerAt(400, 120))
            assertNull(pointerAt(200, 250))
            assertEquals(0 to 0, pointerAt(100, 50))
        } finally {
            collecting.cancel()
            // The overlay is reset to the primary screen, as the other tests expect from the
            // shared controller.
            controller.overlayRectFlow.value = displayManager.getPrimaryScreenDimension()
        }
    }

    @Test
    fun `the overlay lets clicks through to the window under it, and gives them to the channel only while click sending is on`() = runBlocking {
        val frameClicks = Channel<MouseEvent>(Channel.UNLIMITED)
        val frame = openClickTargetWindow("under the overlay", frameClicks)
        fun click(x: Int, y: Int, buttonMask: Int) {
            robot.mouseMove(x, y)
            robot.mousePress(buttonMask)
            robot.mouseRelease(buttonMask)
        }
        try {
            delay(500)
            controller.toggleCursorsOverlay()
            controller.overlayState.first { it == FeatureState.ENABLED }
            awaitNativeHook()

            // The receive starts before the click. Null here means the click was not sent.
            val notSent = async { withTimeoutOrNull(1_500) { controller.clickMessageChannel.receive() } }
            delay(200)
            click(200, 150, InputEvent.BUTTON1_DOWN_MASK)
            // The window still gets the click while the overlay is shown.
            assertEquals(Point(200, 150), withTimeout(5_000) { frameClicks.receive() }.locationOnScreen)
            assertNull(notSent.await())

            controller.clickSendingToggleShortcut()
            val sent = async { withTimeoutOrNull(5_000) { controller.clickMessageChannel.receive() } }
            delay(200)
            click(210, 160, InputEvent.BUTTON3_DOWN_MASK)
            // Button 3 is reported as MouseButton.RIGHT.
            assertEquals(MouseClickedEvent(210, 160, MouseButton.RIGHT), sent.await())
            assertEquals(Point(210, 160), withTimeout(5_000) { frameClicks.receive() }.locationOnScreen)

            // Hiding the overlay ends click sending.
            controller.toggleCursorsOverlay()
            controller.overlayState.first { it == FeatureState.DISABLED }
            val afterHide = async { withTimeoutOrNull(1_500) { controller.clickMessageChannel.receive() } }
            delay(200)
            click(220, 170, InputEvent.BUTTON1_DOWN_MASK)
            assertNull(afterHide.await())
        } finally {
            SwingUtilities.invokeAndWait { frame.dispose() }
        }
    }

    @Test
    fun `the default shortcuts match the hook's texts of their keys, and other keys match none`() = runBlocking {
        val events = Channel<KeyEvent>(Channel.UNLIMITED)
        // The hook is collected before any key is pressed, so no event is missed.
        val collecting = launch(Dispatchers.IO) { KeyboardNativeHook.keyEventFlow().collect { events.send(it) } }
        awaitNativeHook()
        val combos = listOf(
            listOf(VK_CONTROL, VK_SPACE),
            listOf(VK_CONTROL, VK_SHIFT, VK_SPACE),
            listOf(VK_ALT, VK_SHIFT, VK_C),
            listOf(VK_ALT, VK_SHIFT, VK_X),
            listOf(VK_SPACE),
            listOf(VK_SHIFT, VK_X),
            listOf(VK_ALT, VK_SPACE),
        )
        // Each combination's keys are pressed in order and released in reverse.
        combos.forEach { keys ->
            keys.forEach { robot.keyPress(it) }
            keys.reversed().forEach { robot.keyRelease(it) }
        }
        try {
            // Each key gives one press and one release.
            val received = List(combos.sumOf { it.size } * 2) { withTimeout(5_000) { events.receive() } }
            // Events that match no shortcut are dropped. Only the first four combinations may
            // appear in the result, once each.
            val matched = received.mapNotNull { event ->
                KeyEventShortcutMatcher().matchEventToShortcuts(
                    event.keyEventText, event.keyEventModifiers, event.isPressed, Config().shortcuts
                )?.name
            }
            assertEquals(
                listOf(
                    Shortcut.OVERLAY_TOGGLE,
                    Shortcut.SHORT_OVERLAY_TOGGLE,
                    Shortcut.OWN_CURSOR_TX_TOGGLE,
                    Shortcut.CLICK_SENDING_TOGGLE,
                ),
                matched
            )
        } finally {
            collecting.cancel()
        }
    }

    @Test
    fun `at a density of 2 the peer's cursor and the click cursor are centred on their positions`() {
        val red = Color(0xFFFF0000.toInt())
        val blue = Color(0xFF0000FF.toInt())
        // The test dispatcher's clock stands still, so the peer's cursor is not hidden 200 ms on.
        val scene = ImageComposeScene(400, 300, Density(2f), coroutineContext = UnconfinedTestDispatcher()) {
            CursorsOverlay(
                remotePeers = MutableStateFlow(listOf(PeerCursorContext(
                    MutableStateFlow(Peer("b", color = red.toArgb())), cursorFlow = MutableStateFlow(CursorPosition(100, 80))
                ))),
                localPeerFlow = MutableStateFlow(Peer("a", color = blue.toArgb())),
                localCursorPosition = MutableStateFlow(CursorPosition(300, 200)),
                isClickSending = MutableStateFlow(true),
                isClickSendingRefused = MutableStateFlow(false),
            )
        }
        try {
            // The first frame composes the scene, and the second one is read.
            scene.render()
            val pixels = scene.render().toComposeImageBitmap().toPixelMap()
            // The 68 dp circles have a 68 px radius here: the centre dot and the cross lie on the
            // position, the ring 68 px to its left.
            assertEquals(listOf(red, red, blue, blue), listOf(pixels[100, 80], pixels[32, 80], pixels[300, 200], pixels[232, 200]))
        } finally {
            scene.close()
        }
    }
}
