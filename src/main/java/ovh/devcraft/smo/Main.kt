package ovh.devcraft.smo

import androidx.compose.ui.window.application

import ovh.devcraft.desktop.log.Log
import ovh.devcraft.desktop.selfupdater.SelfUpdaterLogger
import ovh.devcraft.smo.buildconfig.BuildConfig

internal fun createSelfUpdaterLogger(): SelfUpdaterLogger =
  object : SelfUpdaterLogger {
    // Each message lambda is evaluated eagerly, whatever the log level.
    override fun debug(msg: () -> String) {
      Log.d(msg())
    }

    override fun warning(msg: () -> String) {
      Log.w(msg())
    }

    override fun error(msg: () -> String) {
      Log.e(msg())
    }

    override fun info(msg: () -> String) {
      Log.i(msg())
    }
  }

fun main() {
  // Compose owns the main thread until the last window closes.
  application(content = MainWindow.content)
}

internal val windowTitle = "${BuildConfig.APP_NAME} - ${BuildConfig.APP_VERSION}"
