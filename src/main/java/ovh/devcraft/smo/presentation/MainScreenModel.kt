/*
 * Keeps the main screen's Compose-observable state and turns UI events, native keyboard shortcuts
 * and flows from the mesh controller, local peer repository and overlay controller into state
 * changes and controller calls. The init block starts five collectors on the model's own scope,
 * each given a collector object that holds this model. Button handlers disable their button before
 * calling the controller and rely on a later emission to enable it again. Key events are matched
 * against the configured shortcuts, and each match runs its action in a new coroutine. onDispose
 * cancels the scope, which stops every collector and any pending shortcut action.
 */
package ovh.devcraft.smo.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cafe.adriel.voyager.core.model.ScreenModel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import ovh.devcraft.desktop.config.ConfigManager
import ovh.devcraft.desktop.log.Log
import ovh.devcraft.desktop.nativehooks.KeyEvent
import ovh.devcraft.desktop.nativehooks.KeyboardNativeHook
import ovh.devcraft.desktop.webrtc.mesh.MeshState
import ovh.devcraft.smo.FeatureState
import ovh.devcraft.smo.data.DisplayManager
import ovh.devcraft.smo.data.LocalPeerRepository
import ovh.devcraft.smo.data.input.KeyEventShortcutMatcher
import ovh.devcraft.smo.data.webrtc.PingResult
import ovh.devcraft.smo.data.webrtc.WebRTCMeshController
import ovh.devcraft.smo.domain.Config
import ovh.devcraft.smo.domain.OverlayController
import ovh.devcraft.smo.domain.PeerCursorContext
import ovh.devcraft.smo.domain.Shortcut
import ovh.devcraft.webrtc.coopcursors.Peer

@OptIn(ExperimentalCoroutinesApi::class)
class MainScreenModel(
    val configManager: ConfigManager<Config>,
    internal val webrtcMeshController: WebRTCMeshController,
    private val localPeerRepository: LocalPeerRepository,
    internal val displayManager: DisplayManager,
    private val overlayController: OverlayController
) : ScreenModel {
    /**
     * A rendezvous channel: each send suspends until a collector of screenModelResultFlow takes
     * the value, and because receiveAsFlow fans out, each result reaches only one collector when
     * several are active.
     */
    internal val screenModelResultChannel = Channel<MainScreenModelResult>()
    val screenModelResultFlow = screenModelResultChannel.receiveAsFlow()

    private val exceptionHandler = MainScreenModelExceptionHandler()
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the other collectors, and
     * uncaught exceptions from launch go to exceptionHandler instead of crashing the process.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + exceptionHandler)

    /**
     * Writes must replace the whole value through copy so that Compose notices the change and
     * recomposes readers. The random room id starts out valid, the election button starts
     * disabled, and localPeer is a snapshot of the repository value taken at construction.
     */
    internal var state by mutableStateOf(
        MainScreenState(
            roomUuid = UUID.randomUUID().toString(),
            isRoomUuidValid = true,
            connectButtonState = ConnectButtonState.CAN_CONNECT,
            connectButtonEnabled = true,
            toggleOverlayButtonState = CursorsOverlayButtonState.INVISIBLE,
            toggleOverlayButtonEnabled = true,
            sinkElectionButtonState = ElectionSinkButtonState.CAN_PROMOTE,
            sinkElectionButtonEnabled = false,
            localPeer = localPeerRepository.localPeerFlow.value
        )
    )

    /**
     * combine emits nothing until both peer and ping have emitted once, then emits the latest pair
     * each time either one changes.
     */
    fun PeerCursorContext.asCombinedFlow(): Flow<Pair<Peer, PingResult>> = combine(peer, ping) { peer, ping ->
        peer to ping
    }

    /**
     * ERROR and DISCONNECTED both map to Disconnected, so the screen treats a mesh error like a
     * plain disconnect. There is no else branch, so any new MeshState value has to be mapped here.
     */
    fun MeshState.toMainScreenModelResult(): MainScreenModelResult = when (this) {
        MeshState.CONNECTED -> MainScreenModelResult.Connected
        MeshState.CONNECTING -> MainScreenModelResult.Connecting
        MeshState.DISCONNECTED -> MainScreenModelResult.Disconnected
        MeshState.ERROR -> MainScreenModelResult.Disconnected
        MeshState.DISCONNECTING -> MainScreenModelResult.Disconnecting
    }

    init {
        scope.launch {
            webrtcMeshController.meshState.collect(MeshStateCollector(this@MainScreenModel))
        }
        scope.launch {
            localPeerRepository.localPeerFlow.onEach(LocalPeerChangedLogger()::invoke)
                .collect(PeerCollector(this@MainScreenModel))
        }
        scope.launch {
            // transformLatest cancels the running transformation when a newer peer list arrives,
            // so only the most recent list is transformed.
            webrtcMeshController.receivedPeers.transformLatest { contexts ->
                transformRemotePeers(this@MainScreenModel, contexts)
            }.collect(RemotePeersCollector(this@MainScreenModel))
        }
        scope.launch {
            overlayController.overlayState.collect(FeatureStateCollector(this@MainScreenModel))
        }
        // Key events are collected on the main dispatcher; processKeyEvent moves each shortcut
        // action onto the scope's default dispatcher.
        scope.launch(Dispatchers.Main) {
            KeyboardNativeHook.keyEventFlow().collect(KeyEventCollector(this@MainScreenModel))
        }
    }

    fun onUIEvent(event: MainScreenEvent) {
        Log.d("onUIEvent $event")
        when (event) {
            MainScreenEvent.ConnectClicked -> connectClicked()
            MainScreenEvent.ElectionButtonClicked -> electionButtonClicked()
            MainScreenEvent.OverlayNextScreenClicked -> overlayController.moveOverlayToNextDisplay()
            is MainScreenEvent.RoomUuidChanged -> {
                // UUID.fromString throws IllegalArgumentException on malformed input, so for
                // example "abc" yields false and disables the connect button.
                val isValidUuid = try {
                    UUID.fromString(event.roomUuid)
                    true
                } catch (_: IllegalArgumentException) {
                    false
                }

                // An invalid room id disables the connect button. That value stays until another
                // room change or a mesh-state update overwrites it. While connecting or
                // disconnecting the button stays disabled.
                state = state.copy(
                    roomUuid = event.roomUuid,
                    isRoomUuidValid = isValidUuid,
                    connectButtonEnabled = isValidUuid && state.connectButtonState in listOf(
                        ConnectButtonState.CAN_CONNECT,
                        ConnectButtonState.CAN_DISCONNECT,
                    )
                )
            }

            MainScreenEvent.ToggleOverlayClicked -> overlayController.toggleCursorsOverlay()
            is MainScreenEvent.UserColorChanged -> localPeerRepository.localPeerColorChanged(event.color)
            is MainScreenEvent.UsernameChanged -> localPeerRepository.localPeerUsernameChanged(event.username)
            // Only the flag changes; the dialog's visibility follows state through recomposition.
            MainScreenEvent.DismissColorPickerDialog -> {
                state = state.copy(showColorPickerDialog = false)
            }
            MainScreenEvent.ShowColorPickerDialog -> {
                state = state.copy(showColorPickerDialog = true)
            }
        }
    }

    private fun electionButtonClicked() {
        // The button is disabled before the controller call. The state read below is unaffected
        // because copy leaves sinkElectionButtonState as it was.
        state = state.copy(sinkElectionButtonEnabled = false)
        when (state.sinkElectionButtonState) {
            ElectionSinkButtonState.CAN_PROMOTE -> {
                state = state.copy(
                    sinkElectionButtonState = ElectionSinkButtonState.PROMOTING
                )
                webrtcMeshController.promoteLocalPeerAsSink()
            }
            ElectionSinkButtonState.CAN_DEMOTE -> {
                state = state.copy(
                    sinkElectionButtonState = ElectionSinkButtonState.DEMOTING
                )
                webrtcMeshController.demoteLocalPeerAsSink()
            }
            // These branches throw IllegalStateException to the caller of onUIEvent; they are
            // reachable only if the button is clicked while it should be disabled.
            ElectionSinkButtonState.PROMOTING -> error("Button should be disabled if already promoting")
            ElectionSinkButtonState.DEMOTING -> error("Button should be disabled if already demoting")
            ElectionSinkButtonState.SINK_ELECTED -> error("Button should be disabled if sink already elected")
        }
    }

    private fun connectClicked() {
        // The connect button is disabled until the next meshState emission re-enables it through
        // processScreenModelResult.
        state = state.copy(connectButtonEnabled = false)
        // CONNECTING and DISCONNECTING throw, because a click in those states means the disabled
        // button was clicked anyway.
        when (state.connectButtonState) {
            ConnectButtonState.CAN_DISCONNECT -> webrtcMeshController.disconnect()
            ConnectButtonState.CAN_CONNECT -> {
                webrtcMeshController.connectToRoom(
                    state.roomUuid,
                    overlayController.cursorPositionFlow,
                    overlayController.overlayRectFlow,
                    overlayController.clickMessageChannel
                )
                // If the overlay is already on at connect time, cursor sending starts at once so
                // peers see the local cursor without another toggle.
                if (overlayController.overlayState.value == FeatureState.ENABLED) {
                    webrtcMeshController.sendCursorPosition.update { true }
                }
            }

            ConnectButtonState.CONNECTING -> error("Button should be disabled if already connecting")
            ConnectButtonState.DISCONNECTING -> error("Button should be disabled if already disconnecting")
        }
    }

    fun handleShortcutChange(name: String, newKeyCombo: String) {
        // The config is read before launch, so the new list is built from the config as it was
        // when this call was made.
        val currentConfig = configManager.config()
        scope.launch {
            // Every shortcut whose name matches is replaced. For example, with [A, B] and name "B"
            // the result is [A, Shortcut("B", newKeyCombo)]. An unknown name leaves the list
            // unchanged, but the config is still written.
            val shortcutsUpdates = currentConfig.shortcuts.map { shortcut ->
                if (shortcut.name == name) {
                    Shortcut(name, newKeyCombo)
                } else {
                    shortcut
                }
            }
            val updatedConfig = currentConfig.copy(shortcuts = shortcutsUpdates)
            configManager.updateConfig(updatedConfig)
        }
    }

    /**
     * A new matcher is built for every event. A null match, meaning no configured shortcut fits,
     * does nothing.
     */
    internal fun processKeyEvent(keyEvent: KeyEvent) {
        val knownShortcuts = configManager.config().shortcuts
        val keyEventShortcutMatcher = KeyEventShortcutMatcher()
        val identifiedShortcut = keyEventShortcutMatcher.matchEventToShortcuts(
            keyEventString = keyEvent.keyEventText,
            keyEventModifiersText = keyEvent.keyEventModifiers,
            isPressedEvent = keyEvent.isPressed,
            shortcuts = knownShortcuts
        )

        identifiedShortcut?.let { shortcut ->
            Log.d("Shortcut identified $shortcut")
            // The action runs in its own coroutine, so the delay in the short overlay toggle never
            // blocks the key-event collector.
            scope.launch {
                triggerShortcutAction(shortcut)
            }
        }
    }

    private suspend fun triggerShortcutAction(shortcut: Shortcut) {
        when (shortcut.name) {
            Shortcut.OVERLAY_TOGGLE -> {
                overlayController.toggleCursorsOverlay()
            }
            Shortcut.SHORT_OVERLAY_TOGGLE -> {
                overlayController.toggleCursorsOverlay()
                // The overlay toggles at t=0 and back at t=5000 ms. If the scope is cancelled
                // during the delay, the second toggle never runs. A second press during the delay
                // starts its own coroutine, so the toggles interleave.
                delay(5000)
                overlayController.toggleCursorsOverlay()
            }
            Shortcut.CLICK_SENDING_TOGGLE -> {
                // The checks run in order: mesh connected, sink elected, overlay enabled. The
                // first two give the user feedback before returning; the third returns silently.
                if (webrtcMeshController.meshState.value != MeshState.CONNECTED) {
                    Log.w("Ignored ClickSendingToggle since not connected")
                    overlayController.feedbackClickSendingNotEnabled()
                    return
                }

                if (state.sinkElectionButtonState != ElectionSinkButtonState.SINK_ELECTED) {
                    Log.w("Ignored ClickSendingToggle since not in sink elected state")
                    overlayController.feedbackClickSendingNotEnabled()
                    return
                }

                if (overlayController.overlayState.value != FeatureState.ENABLED) {
                    Log.w("Ignored ClickSendingToggle since overlay not enabled")
                    return
                }

                overlayController.clickSendingToggleShortcut()
            }
            Shortcut.OWN_CURSOR_TX_TOGGLE -> {
                // Inverts the current flag, so true becomes false and false becomes true.
                webrtcMeshController.sendCursorPosition.update { !webrtcMeshController.sendCursorPosition.value }
            }
        }
    }

    fun onClose() {
        // The native hook is unregistered before the log closes. The scope is not cancelled here;
        // that happens in onDispose.
        KeyboardNativeHook.unregisterNativeHook()
        Log.close()
    }

    override fun onDispose() {
        // Cancelling the scope stops all five init collectors and any shortcut action still
        // waiting in a delay.
        scope.cancel()
        super.onDispose()
    }
}
