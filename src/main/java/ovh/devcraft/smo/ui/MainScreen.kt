/*
 * Shows the main screen: Content injects the MainScreenModel through Koin, wraps the UI in
 * setupSnackbar with errorMessagesChannel, and renders mainScreenContent from the model's state,
 * forwarding events to onUIEvent. A coroutine collects the model's result flow with
 * ScreenModelResultCollector, which writes new states back and is handed the same channel.
 * mainScreenContent builds remembered UI helpers and the room-id editability flag, then passes
 * them to mainScreenBody inside MaterialTheme.
 */
package ovh.devcraft.smo.ui

import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import cafe.adriel.voyager.core.screen.Screen
import com.github.skydoves.colorpicker.compose.rememberColorPickerController
import kotlinx.coroutines.channels.Channel
import org.jetbrains.compose.ui.tooling.preview.Preview
import org.koin.compose.koinInject
import ovh.devcraft.smo.presentation.ConnectButtonState
import ovh.devcraft.smo.presentation.MainScreenEvent
import ovh.devcraft.smo.presentation.MainScreenModel
import ovh.devcraft.smo.presentation.MainScreenState

class MainScreen : Screen {

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    @Preview
    fun mainScreenContent(state: MainScreenState, onEvent: (MainScreenEvent) -> Unit) {
        val mainScreenViewModel = koinInject<MainScreenModel>()
        val colorPickerController = rememberColorPickerController()
        val listState = rememberLazyGridState()
        // Remembered without keys, so the colour comes from state.localPeer.color only on first
        // composition and later peer colour changes do not reset it.
        val currentCursorColorInstance = remember { mutableStateOf(Color(state.localPeer.color)) }
        // Because && binds tighter than ||, the field is editable when connecting is possible and
        // the button is enabled, or whenever the room UUID is invalid, in any connect state.
        val isRoomIdTextEditable = state.connectButtonState == ConnectButtonState.CAN_CONNECT && state.connectButtonEnabled || !state.isRoomUuidValid

        val clipboardManager = LocalClipboardManager.current

        MaterialTheme {
            mainScreenBody(state, onEvent, isRoomIdTextEditable, clipboardManager, listState, mainScreenViewModel, colorPickerController, currentCursorColorInstance)
        }
    }

    internal val errorMessagesChannel = Channel<String>()

    @Composable
    override fun Content() {
        val mainScreenModel = koinInject<MainScreenModel>()

        setupSnackbar(errorMessagesChannel = errorMessagesChannel) {
            mainScreenContent(mainScreenModel.state, OnUiEventReference(mainScreenModel))

            // Applies every result of the screen model to its state
            LaunchedEffect(true) {
                // Keyed on a constant, so collection starts once and runs until this block leaves
                // composition.
                mainScreenModel.screenModelResultFlow.collect(ScreenModelResultCollector(mainScreenModel, this@MainScreen))
            }
        }
    }
}
