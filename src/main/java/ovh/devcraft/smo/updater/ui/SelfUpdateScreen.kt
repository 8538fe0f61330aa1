/*
 * Shows a full-screen self-update view inside a Voyager navigator. Content gets an
 * UpdaterScreenModel from Koin, wraps the rendered state in setupSnackbar with this screen's error
 * channel, and starts updaterEffects once. The composable body reads the model's state to show a
 * status line, a progress bar and a button that sends UpdaterScreenEvent.Done back through
 * onEvent.
 */
package ovh.devcraft.smo.updater.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.LocalNavigator
import kotlinx.coroutines.channels.Channel
import org.koin.compose.koinInject
import ovh.devcraft.smo.ui.setupSnackbar
import ovh.devcraft.smo.updater.presentation.UpdaterScreenEvent
import ovh.devcraft.smo.updater.presentation.UpdaterScreenModel
import ovh.devcraft.smo.updater.presentation.UpdaterScreenState

class SelfUpdateScreen : Screen {

    /**
     * A rendezvous channel handed to setupSnackbar; it is created once per screen instance, so it
     * survives recomposition, and being internal lets module code send error text to it.
     */
    internal val errorMessagesChannel = Channel<String>()

    @Suppress("AssignedValueIsNeverRead")
    @Composable
    override fun Content() {
        // The one resolved model feeds both the rendered content and the effects below.
        val updaterScreenModel = koinInject<UpdaterScreenModel>()
        // Throws if no Voyager navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow

        setupSnackbar(errorMessagesChannel = errorMessagesChannel, content = {
            selfUpdaterScreenContent(
                state = updaterScreenModel.state,
                onEvent = updaterScreenModel::onEvent,
            )
        })

        // Keyed on Unit, so it starts on first composition, is not restarted on recomposition, and
        // is cancelled when Content leaves composition.
        LaunchedEffect(Unit) {
            updaterEffects(
                screenModel = updaterScreenModel,
                screen = this@SelfUpdateScreen,
                navigator = navigator
            )
        }
    }

    @Composable
    private fun selfUpdaterScreenContent(
        state: UpdaterScreenState,
        onEvent: (UpdaterScreenEvent) -> Unit,
    ) {
        // An error status replaces the progress text; remaining is size minus currentSize, e.g.
        // 1,500 and 1,000 give 500, shown as "500 B".
        val statusText = state.errorStatus
            ?: """Updating CoopCursors ${state.currentVersion} to ${state.targetVersion}, remaining: ${humanReadableByteCountBin(state.downloadProgress.size - state.downloadProgress.currentSize)}"""
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(statusText)
                // percentage is taken on a 0–100 scale, so 50 becomes 0.5, half the bar.
                LinearProgressIndicator(
                    progress = { state.downloadProgress.percentage / 100f },
                    modifier = Modifier
                        .padding(top = 50.dp)
                        .fillMaxWidth(0.4f),
                )
                Spacer(Modifier.height(32.dp))
                // Disabled while controlsEnabled is false; a click only emits Done to the model.
                Button(
                    onClick = { onEvent(UpdaterScreenEvent.Done) },
                    enabled = state.controlsEnabled
                ) { updateScreenButtonLabel() }
            }
        }
    }

    /**
     * Formats a long value like a file size to a human-readable output using a binary prefix.
     *
     * @param bytes The quantity in bytes
     *
     * @return The formatted String
     */
    private fun humanReadableByteCountBin(bytes: Long): String = when {
        // Negative input prints N/A, which happens when currentSize exceeds size.
        bytes == Long.MIN_VALUE || bytes < 0 -> "N/A"
        bytes < 1024L -> "$bytes B"
        // Each branch divides by a power of 1024 and formats with the default locale, so the
        // decimal separator can vary.
        bytes <= 0xfffccccccccccccL shr 40 -> "%.1f kB".format(bytes.toDouble() / (0x1 shl 10))
        bytes <= 0xfffccccccccccccL shr 30 -> "%.1f MB".format(bytes.toDouble() / (0x1 shl 20))
        bytes <= 0xfffccccccccccccL shr 20 -> "%.1f GB".format(bytes.toDouble() / (0x1 shl 30))
        else -> "%.1f EiB".format((bytes shr 20).toDouble() / 256)
    }
}
