/*
 * Stand-in for the maker's self-updater library (ovh.devcraft.desktop.selfupdater), which can't be
 * had: only the members CoopCursors calls.
 */
package ovh.devcraft.desktop.selfupdater

/**
 * Outcome of [SelfUpdater.checkForUpdate]: whether the server's version is newer than the running
 * one, and what downloading and verifying its package need.
 *
 * @property packageUrl Where the package is downloaded from.
 * @property packageName File name of the package, in the updater's folder once downloaded.
 * @property signature Base64 Ed25519 signature of the package, from the manifest.
 * @property publicKey Base64 X.509 Ed25519 public key given by the program, that the signature must verify against.
 */
data class VersionCheckResult(
    val updateAvailable: Boolean,
    val latestVersionFromServer: String,
    val packageUrl: String,
    val packageName: String,
    val signature: String,
    val publicKey: String,
)
