package ovh.devcraft.smo

import org.koin.dsl.module
import org.koin.dsl.onClose

import ovh.devcraft.desktop.config.ConfigManager
import ovh.devcraft.desktop.selfupdater.SelfUpdater
import ovh.devcraft.desktop.signalingclient.SignalingClient
import ovh.devcraft.desktop.webrtc.mesh.SignalingClientInterface
import ovh.devcraft.desktop.webrtc.mesh.WebRTCMeshManager
import ovh.devcraft.smo.buildconfig.BuildConfig
import ovh.devcraft.smo.data.DisplayManager
import ovh.devcraft.smo.data.LocalPeerRepository
import ovh.devcraft.smo.data.webrtc.WebRTCMeshController
import ovh.devcraft.smo.domain.Config
import ovh.devcraft.smo.domain.OverlayController
import ovh.devcraft.smo.presentation.MainScreenModel
import ovh.devcraft.smo.updater.presentation.UpdaterScreenModel

/**
 * The program's classes, one instance each for the whole run.
 */
object Koin {
    val koinAppModule = module {
        single { ConfigManager(BuildConfig.APP_NAME, Config.serializer(), { Config() }) }
        single { DisplayManager() }
        single { LocalPeerRepository(get(), get()) }
        // The system property points the program at another signaling server, e.g. localhost:8443.
        single<SignalingClientInterface> {
            SignalingClient(System.getProperty("coopcursors.signaling.host", BuildConfig.SIGNALING_HOST))
        }
        single { WebRTCMeshManager(get()) }
        single { WebRTCMeshController(get(), get()) }
        single { OverlayController(get(), get(), get()) }
        // Koin closes on exit, when the main window leaves composition: the model then releases the
        // keyboard hook and closes the log.
        single { MainScreenModel(get(), get(), get(), get(), get()) } onClose { it?.onClose() }
        // The system property points the updater at an update server, e.g. http://localhost:8090.
        single {
            SelfUpdater(
                System.getProperty("coopcursors.update.url", "https://update-host.example"),
                get<ConfigManager<Config>>().configDirPath.resolve("update"),
                createSelfUpdaterLogger(),
            )
        }
        single { UpdaterScreenModel(get()) }
    }
}
