/*
 * Checks for a newer app version when the screen model is created and, if one exists, downloads it
 * while reporting progress; otherwise it sends the UI to the main screen. The check runs on the IO
 * dispatcher. Each outcome reaches the UI as a one-shot result through a channel exposed as a
 * flow. The fetched version result and the withErrors flag stay in state flows so that a later
 * Done event can decide whether to install the package or just leave.
 */
package ovh.devcraft.smo.updater.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ovh.devcraft.desktop.log.Log
import ovh.devcraft.desktop.selfupdater.SelfUpdater
import ovh.devcraft.desktop.selfupdater.VersionCheckResult
import ovh.devcraft.smo.buildconfig.BuildConfig

class UpdaterScreenModel(val selfUpdater: SelfUpdater) : ScreenModel {

    /**
     * Created with no capacity, so each send in the init coroutine suspends until the UI collects
     * it; receiveAsFlow hands each result to a single collector.
     */
    private val screenModelResultChannel = Channel<UpdaterScreenModelResult>()
    val screenModelResultFlow = screenModelResultChannel.receiveAsFlow()

    var state by mutableStateOf(
        UpdaterScreenState(
            currentVersion = BuildConfig.APP_VERSION,
            targetVersion = "unknown"
        )
    )

    /**
     * Set to true after any failed check or install; handleDoneEvent reads it to skip
     * installation.
     */
    val withErrors = MutableStateFlow(false)
    val versionCheckResult = MutableStateFlow<VersionCheckResult?>(null)

    init {
        // check update on init
        screenModelScope.launch(Dispatchers.IO) {
            try {
                versionCheckResult.update {
                    selfUpdater.checkForUpdate(
                        BuildConfig.APP_VERSION,
                        "MCowBQYDK2VwAyEA/1lQsW4/kSH/g42xTuoRKTN+LvJ/iX8VmQ9dOWqz278="
                    )
                }
                // A null result is turned into an error, so the catch block below reports it like
                // any other failure.
                versionCheckResult.value?.let { versionCheck ->
                    if(versionCheck.updateAvailable) {
                        Log.i("Update possible to ${versionCheck.latestVersionFromServer}")
                        screenModelResultChannel.send(
                            UpdaterScreenModelResult.UpdateAvailable(
                                versionCheck
                            )
                        )
                        downloadAvailableUpdate(versionCheck)
                    } else {
                        Log.i("Current version ${BuildConfig.APP_VERSION} is up-to-date")
                        screenModelResultChannel.send(
                            UpdaterScreenModelResult.GoToMainScreen
                        )
                    }
                } ?: error("Update manifest seems to be null")
            } catch (e: Exception) {
                // Rethrown so the coroutine still stops when the screen model scope is cancelled,
                // instead of reporting cancellation as an error.
                if (e is CancellationException) throw e
                withErrors.update { true }
                Log.e("Caught exception checking update manifest", e)
                screenModelResultChannel.send(UpdaterScreenModelResult.Error(e.message.toString()))
            }
        }
    }

    /**
     * Sends one progress result per value the download flow emits, and sends DownloadSuccess only
     * after that flow completes; an exception from the download reaches the catch block in init.
     */
    private suspend fun downloadAvailableUpdate(versionCheckResult: VersionCheckResult) {
        selfUpdater.downloadPackage(versionCheckResult)
            .flowOn(Dispatchers.IO)
            .collect {
                screenModelResultChannel.send(
                    UpdaterScreenModelResult.DownloadProgressUpdate(it)
                )
            }
        screenModelResultChannel.send(UpdaterScreenModelResult.DownloadSuccess)
    }

    fun onEvent(event: UpdaterScreenEvent) {
        screenModelScope.launch {
            when(event) {
                is UpdaterScreenEvent.Done -> handleDoneEvent()
            }
        }
    }

    private fun handleDoneEvent() {
        // After an earlier failure, Done only navigates away; otherwise it installs the result
        // stored in init and does nothing while that is still null.
        if (withErrors.value) {
            screenModelResultChannel.trySend(UpdaterScreenModelResult.GoToMainScreen)
        }
        else versionCheckResult.value?.let {
            try {
                selfUpdater.verifyAndInstall(it)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                else {
                    withErrors.update { true }
                    Log.e("Exception occurred verifying/installing $it", e)
                    val exceptionMessage = e.message ?: "Exception occured verifying/installing $e"
                    screenModelResultChannel.trySend(UpdaterScreenModelResult.Error(exceptionMessage))
                }
            }
        }
    }
}
