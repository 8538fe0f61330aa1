/*
 * Turns updater outcomes into screen state. processUpdaterScreenModelResult maps each result
 * variant onto a copy of the current UpdaterScreenState. Errors are also pushed to a channel, and
 * GoToMainScreen runs a navigation callback instead of producing state.
 */
package ovh.devcraft.smo.updater.presentation

import kotlinx.coroutines.channels.Channel
import ovh.devcraft.desktop.selfupdater.DownloadProgress
import ovh.devcraft.desktop.selfupdater.VersionCheckResult

sealed class UpdaterScreenModelResult {
    data class Error(val message: String) : UpdaterScreenModelResult()
    data class UpdateAvailable(val message: VersionCheckResult) : UpdaterScreenModelResult()
    data class DownloadProgressUpdate(val downloadProgress: DownloadProgress) : UpdaterScreenModelResult()
    data object DownloadSuccess : UpdaterScreenModelResult()
    data object GoToMainScreen : UpdaterScreenModelResult()

    suspend fun processUpdaterScreenModelResult(
        state: UpdaterScreenState,
        errorMessagesChannel: Channel<String>,
        goToMainScreen: () -> Unit,
    ): UpdaterScreenState? {
        /**
         * Returns null only for GoToMainScreen, so callers must read null as "no new state" rather
         * than as a cleared screen.
         */
        return when (this) {
            is Error -> {
                val msg = "Update failed: ${this.message}"
                // The send suspends until the channel accepts the message, so the copied state is
                // returned only after delivery; the same text also becomes errorStatus.
                errorMessagesChannel.send(msg)

                state.copy(
                    controlsEnabled = true,
                    errorStatus = msg,
                )
            }

            is GoToMainScreen -> {
                goToMainScreen()
                null
            }

            is UpdateAvailable -> {
                // Only the target version changes; controlsEnabled and any errorStatus carry over
                // unchanged.
                state.copy(
                    targetVersion = this.message.latestVersionFromServer,
                )
            }

            is DownloadProgressUpdate -> {
                state.copy(
                    downloadProgress = this.downloadProgress,
                )
            }

            is DownloadSuccess -> state.copy(
                controlsEnabled = true,
                errorStatus = "Press OK to update. CoopCursors is closed during update.",
            )
        }

    }
}
