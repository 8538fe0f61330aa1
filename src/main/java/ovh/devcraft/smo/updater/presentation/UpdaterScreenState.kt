/*
 * Holds the updater screen's display values; the defaults give disabled controls, empty versions
 * and no status message.
 */
package ovh.devcraft.smo.updater.presentation

import ovh.devcraft.desktop.selfupdater.DownloadProgress

data class UpdaterScreenState(
    val currentVersion: String = "",
    val targetVersion: String = "",
    val downloadProgress: DownloadProgress = DownloadProgress(),
    val controlsEnabled: Boolean = false,
    val errorStatus: String? = null,
)
