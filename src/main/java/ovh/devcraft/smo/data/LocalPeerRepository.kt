package ovh.devcraft.smo.data

import java.awt.Rectangle
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ovh.devcraft.desktop.config.ConfigManager
import ovh.devcraft.desktop.log.Log
import ovh.devcraft.smo.domain.Config
import ovh.devcraft.webrtc.coopcursors.Peer

/**
 * Repository for local peer.
 * It holds all information related to local peer like its color, screen dimension, username ...
 * It handles the synchronisation with the config to keep those info when app re start.
 */
class LocalPeerRepository(
    private val configManager: ConfigManager<Config>,
    private val displayManager: DisplayManager
) {
    companion object {
        /**
         * Delay in ms of inactivity before saving the username to the config
         */
        private const val DELAY_SAVE_USERNAME_UPDATE = 2_000L
    }

    private var coroutineDelayedSaveConfig: Job? = null
    /**
     * This repository exception handler, logs the exception.
     */
    private val exceptionHandler: CoroutineExceptionHandler =
        CoroutineExceptionHandler { _: CoroutineContext, throwable: Throwable ->
            Log.e("Exception occurred in LocalPeerRepository", throwable)
        }

    /**
     * This repository scope
     */
    private val scope = CoroutineScope(
        SupervisorJob()
            .plus(Dispatchers.Default)
            .plus(exceptionHandler)
    )

    /**
     * StateFlow of the local peer.
     * Contains its id, the username to display under its cursor, its color and its screen dimension.
     * Emit every time there is an update on them.
     */
    val localPeerFlow: MutableStateFlow<Peer> = MutableStateFlow(
        Peer(
            UUID.randomUUID().toString(),
            configManager.config().username,
            configManager.config().color,
            displayManager.getPrimaryScreenDimension().width,
            displayManager.getPrimaryScreenDimension().height
        )
    )

    /**
     * Will bind peer flow dimension to meet overlay dimension when it change.
     *
     * @param overlayRectFlow Flow of overlay rectangle since it can change.
     * We have to collect its width and height and report them into [localPeerFlow] to update all peers depending on it.
     */
    internal fun watchOverlayRectangleFlow(overlayRectFlow: Flow<Rectangle>) {
        // The scope uses a SupervisorJob, so a failure here is logged by the handler and doesn't
        // cancel the username or color save jobs.
        scope.launch {
            overlayRectFlow
                .collect { rectangle ->
                    localPeerFlow.update {
                        // The width and height come from the overlay rectangle, replacing the
                        // primary screen dimension used at start.
                        localPeerFlow.value.copy(
                            width = rectangle.width,
                            height = rectangle.height
                        )
                    }
                }
        }
    }

    /**
     * Update username in the config when user stop typing for [DELAY_SAVE_USERNAME_UPDATE] millisecond.
     */
    private fun delayedSaveUsername(newValue: String) {
        // Cancelling the pending save means only the last username typed within the delay is
        // written, so a burst of keystrokes gives one config update instead of one per character.
        coroutineDelayedSaveConfig?.cancel("New username to save before end of delay")
        // Only one save job is kept at a time; the reference is replaced here so the next call
        // cancels this one.
        coroutineDelayedSaveConfig = scope.launch {
            delay(DELAY_SAVE_USERNAME_UPDATE)
            // The config is read again after the delay so that fields changed in the meantime,
            // such as the color, are kept by the copy.
            configManager.updateConfig(configManager.config().copy(username = newValue))
        }
    }

    /**
     * Update username in the state flow and in the config.
     *
     * @param userName local peer username
     */
    fun localPeerUsernameChanged(userName: String) {
        // The flow is updated at once so peers see the new username without waiting for the
        // delayed save.
        localPeerFlow.update { localPeerFlow.value.copy(name = userName) }
        delayedSaveUsername(userName)
    }

    /**
     * Update color in localPeer state flow and in the config.
     *
     * @param userColor color of local peer
     */
    fun localPeerColorChanged(userColor: Int) {
        localPeerFlow.update { localPeerFlow.value.copy(color = userColor) }
        // The color is saved right away with no delay, since a color change is a single event and
        // not a typed stream.
        scope.launch {
            configManager.updateConfig(configManager.config().copy(color = userColor))
        }
    }

}
