package ovh.devcraft.smo.updater.presentation

import java.net.ServerSocket
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ovh.devcraft.desktop.selfupdater.SelfUpdater
import ovh.devcraft.smo.createSelfUpdaterLogger
import updateserver.startUpdateServer

/**
 * The update screen's model against the update server stand-in, its results applied to the state
 * as the screen's ResultCollector does.
 */
class UpdaterScreenModelTest {

    /**
     * One screen per test, with its own temporary update folder, so the file checks see only this
     * test's download; next() hands over results one at a time.
     */
    private class Screen(updateUrl: String, val updateDir: Path = createTempDirectory("update")) {
        val model = UpdaterScreenModel(SelfUpdater(updateUrl, updateDir, createSelfUpdaterLogger()))
        val errorMessages = Channel<String>(Channel.UNLIMITED)
        var onMainScreen = false
        // On the Main dispatcher like the screen's effects: the collector is back waiting before
        // the model, also on Main, handles the next OK.
        private val scope = CoroutineScope(Dispatchers.Main)
        /**
         * Unbounded, so the collector never waits on the test and no result is lost between two
         * next() calls.
         */
        private val results = Channel<UpdaterScreenModelResult>(Channel.UNLIMITED)

        init {
            scope.launch { model.screenModelResultFlow.collect { results.send(it) } }
        }

        /**
         * Waits at most 10 s for the next result, then applies it as the screen would; a null from
         * processing leaves the state unchanged.
         */
        suspend fun next(): UpdaterScreenModelResult = withTimeout(10_000) { results.receive() }.also { result ->
            result.processUpdaterScreenModelResult(model.state, errorMessages) { onMainScreen = true }
                ?.let { model.state = it }
        }

        /**
         * Cancels the collector, so nothing from this test keeps running on Main after it.
         */
        fun close() = scope.cancel()
    }

    @Test
    fun `a newer version is downloaded, its signature refused on OK, and the next OK leaves for the main screen`() = runBlocking {
        val folder = createTempDirectory("update-server")
        val pkg = Random.nextBytes(300_000)
        folder.resolve("CoopCursors-0.0.8.jar").writeBytes(pkg)
        // A valid signature, but made with a throwaway key: the built-in key must refuse it.
        val otherKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private
        // Signed over exactly these bytes, so only the key can make verification fail.
        val signature = Signature.getInstance("Ed25519").run { initSign(otherKey); update(pkg); sign() }
        folder.resolve("manifest.json").writeText(
            """{"version": "0.0.8", "packageName": "CoopCursors-0.0.8.jar", "signature": "${Base64.getEncoder().encodeToString(signature)}"}"""
        )
        val server = startUpdateServer(0, folder)
        val screen = Screen("http://localhost:${server.address.port}")
        try {
            assertIs<UpdaterScreenModelResult.UpdateAvailable>(screen.next())
            assertEquals("0.0.8", screen.model.state.targetVersion)
            assertFalse(screen.model.state.controlsEnabled)

            var result = screen.next()
            var lastProgress = 0L
            // Every update must report more bytes than the one before; starting from 0, the first
            // must report at least one.
            while (result is UpdaterScreenModelResult.DownloadProgressUpdate) {
                assertTrue(result.downloadProgress.currentSize > lastProgress)
                lastProgress = result.downloadProgress.currentSize
                result = screen.next()
            }
            assertIs<UpdaterScreenModelResult.DownloadSuccess>(result)
            // The 300_000 random bytes written as the package.
            assertEquals(300_000, screen.model.state.downloadProgress.size)
            assertEquals(300_000, screen.model.state.downloadProgress.currentSize)
            assertEquals(100, screen.model.state.downloadProgress.percentage)
            assertTrue(screen.model.state.controlsEnabled)

            // OK on a downloaded package starts verification: refused, it must not reach the
            // update folder or leave the screen.
            screen.model.onEvent(UpdaterScreenEvent.Done)
            assertIs<UpdaterScreenModelResult.Error>(screen.next())
            val status = "Update failed: Signature of CoopCursors-0.0.8.jar does not verify against the built-in public key"
            assertEquals(status, screen.model.state.errorStatus)
            assertEquals(status, screen.errorMessages.tryReceive().getOrNull())
            assertFalse(screen.updateDir.resolve("CoopCursors-0.0.8.jar").exists())
            assertFalse(screen.onMainScreen)

            // OK after the error is what leaves the screen.
            screen.model.onEvent(UpdaterScreenEvent.Done)
            assertIs<UpdaterScreenModelResult.GoToMainScreen>(screen.next())
            assertTrue(screen.onMainScreen)
        } finally {
            screen.close()
            server.stop(0)
        }
    }

    @Test
    fun `with no update server the failure is shown and OK leaves for the main screen`() = runBlocking {
        // Bound and closed at once, so nothing listens there and the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val screen = Screen("http://localhost:$closedPort")
        try {
            assertIs<UpdaterScreenModelResult.Error>(screen.next())
            assertEquals("Update failed: Connection refused", screen.model.state.errorStatus)
            assertEquals("Update failed: Connection refused", screen.errorMessages.tryReceive().getOrNull())
            assertTrue(screen.model.state.controlsEnabled)

            screen.model.onEvent(UpdaterScreenEvent.Done)
            assertIs<UpdaterScreenModelResult.GoToMainScreen>(screen.next())
            assertTrue(screen.onMainScreen)
        } finally {
            screen.close()
        }
    }
}
