package ovh.devcraft.smo

import androidx.compose.runtime.Composable

import cafe.adriel.voyager.core.annotation.ExperimentalVoyagerApi
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.transitions.SlideTransition

import org.koin.compose.koinInject

import ovh.devcraft.desktop.config.ConfigManager
import ovh.devcraft.desktop.log.Log
import ovh.devcraft.smo.domain.Config

internal object AppContent {
  internal val koinContent: @Composable () -> Unit = @Composable {
    val configManager = koinInject<ConfigManager<Config>>()
    // The log directory sits under the config directory, so ConfigManager must resolve before
    // logging starts; this runs on every composition of this lambda.
    Log.init("${configManager.configDirPath}/logs")
    koinApp()
  }

  /**
   * Screens are disposed once their slide transition finishes, not when navigation starts.
   */
  @OptIn(ExperimentalVoyagerApi::class)
  internal val navigatorContent: @Composable (Navigator) -> Unit = @Composable { navigator ->
    SlideTransition(
      navigator = navigator,
      disposeScreenAfterTransitionEnd = true,
    )
  }
}
