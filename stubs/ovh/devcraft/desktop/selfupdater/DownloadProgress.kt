/*
 * Stand-in for the maker's self-updater library (ovh.devcraft.desktop.selfupdater), which can't be
 * had: only the members CoopCursors calls.
 */
package ovh.devcraft.desktop.selfupdater

/**
 * Progress of a package download: [size] bytes in all (0 while unknown), [currentSize] received,
 * [percentage] of the whole (0..100).
 */
data class DownloadProgress(
    val size: Long = 0,
    val currentSize: Long = 0,
    val percentage: Int = 0,
)
