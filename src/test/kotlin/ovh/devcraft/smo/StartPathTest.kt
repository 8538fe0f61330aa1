package ovh.devcraft.smo

import androidx.compose.ui.ImageComposeScene
import javax.swing.SwingUtilities
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import ovh.devcraft.desktop.signalingclient.SignalingClient
import ovh.devcraft.desktop.webrtc.mesh.SignalingClientInterface
import ovh.devcraft.smo.domain.Config
import updateserver.startUpdateServer

/**
 * The program's start, App() composed as the main window composes it, in a temporary home.
 */
class StartPathTest {

    @Test
    fun `the start builds the program from the Koin module, writes config and log, and an up-to-date check leads to the main screen`() {
        val home = createTempDirectory("home")
        val updates = createTempDirectory("update-server")
        // The log below must report this manifest's version as up-to-date.
        updates.resolve("manifest.json").writeText("""{"version": "0.0.7", "packageName": "CoopCursors-0.0.7.jar", "signature": ""}""")
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = startUpdateServer(0, updates)
        val userHome = System.getProperty("user.home")
        // Both properties are set before App() is composed, so config and logs land in the
        // temporary home and the update check goes to the local server.
        System.setProperty("user.home", home.toString())
        System.setProperty("coopcursors.update.url", "http://localhost:${server.address.port}")
        val configDir = home.resolve(".coopcursors")
        fun config() = configDir.resolve("config.json").takeIf { it.exists() }?.readText().orEmpty()
        fun log() = configDir.resolve("logs").takeIf { it.exists() }
            ?.listDirectoryEntries("log_*.txt")?.singleOrNull()?.readText().orEmpty()

        lateinit var scene: ImageComposeScene
        // The scene runs on the Swing dispatcher, so it is created, rendered and closed on the
        // event dispatch thread.
        SwingUtilities.invokeAndWait { scene = ImageComposeScene(700, 870, coroutineContext = Dispatchers.Main) { App() } }
        try {
            // MainScreenModel, which only the main screen asks Koin for, logs the local peer.
            val deadline = System.currentTimeMillis() + 30_000
            // Frames are rendered until the main screen has logged and the config is written, or
            // 30 s pass. The assertions below then report whichever is missing.
            while (("Local peer changed" !in log() || config().isEmpty()) && System.currentTimeMillis() < deadline) {
                SwingUtilities.invokeAndWait { scene.render() }
                Thread.sleep(100)
            }
            assertContains(log(), "Logger initialized")
            assertContains(log(), "Current version 0.0.7 is up-to-date")
            assertContains(log(), "Local peer changed")
            // A first start writes the default config.
            assertEquals(Config(), Json.decodeFromString(Config.serializer(), config()))
            assertIs<SignalingClient>(KoinPlatform.getKoin().get<SignalingClientInterface>())
        } finally {
            SwingUtilities.invokeAndWait { scene.close() }
            server.stop(0)
            // The real home is restored so later tests in the same JVM do not write into the
            // deleted temporary one.
            System.setProperty("user.home", userHome)
            System.clearProperty("coopcursors.update.url")
        }
    }
}
