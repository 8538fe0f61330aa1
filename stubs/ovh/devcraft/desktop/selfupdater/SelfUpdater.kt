/*
 * Stand-in for the maker's self-updater library (ovh.devcraft.desktop.selfupdater), which can't be
 * had: only the members CoopCursors calls. It reads the update server's manifest.json over HTTP,
 * downloads the package it names and verifies the package's Ed25519 signature against the public
 * key the program passes in, with the JDK's own verifier.
 */
package ovh.devcraft.desktop.selfupdater

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * What the update server's manifest.json holds: the newest version, the package's file name
 * (relative to the manifest) and the package's signature.
 */
@Serializable
private data class UpdateManifest(
    val version: String,
    val packageName: String,
    val signature: String,
)

/**
 * @param updateUrl Base URL of the update server; the manifest is `<updateUrl>/manifest.json`.
 * @param updateDir Folder the package is downloaded to ("download/") and installed into.
 */
class SelfUpdater(
    private val updateUrl: String,
    private val updateDir: Path,
    private val logger: SelfUpdaterLogger,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Reads the manifest and compares its version with [currentVersion], number by number.
     */
    fun checkForUpdate(currentVersion: String, publicKey: String): VersionCheckResult {
        val manifestUrl = "${updateUrl.trimEnd('/')}/manifest.json"
        logger.info { "Checking $manifestUrl for a version newer than $currentVersion" }
        val manifest = json.decodeFromString<UpdateManifest>(
            open(manifestUrl).inputStream.use { it.readBytes().decodeToString() }
        )
        val latest = manifest.version.split('.').map { it.toInt() }
        val current = currentVersion.split('.').map { it.toInt() }
        val newer = latest.zip(current).firstOrNull { (l, c) -> l != c }
            ?.let { (l, c) -> l > c } ?: (latest.size > current.size)
        logger.debug { "Server offers ${manifest.version}, update available: $newer" }
        return VersionCheckResult(
            updateAvailable = newer,
            latestVersionFromServer = manifest.version,
            packageUrl = URI(manifestUrl).resolve(manifest.packageName).toString(),
            packageName = manifest.packageName,
            signature = manifest.signature,
            publicKey = publicKey,
        )
    }

    /**
     * Streams the package to the download folder, emitting the progress after each block.
     */
    fun downloadPackage(result: VersionCheckResult): Flow<DownloadProgress> = flow {
        val target = downloadedFile(result)
        Files.createDirectories(target.parent)
        logger.info { "Downloading ${result.packageUrl} to $target" }
        val connection = open(result.packageUrl)
        val size = connection.contentLengthLong.coerceAtLeast(0)
        var currentSize = 0L
        connection.inputStream.use { input ->
            Files.newOutputStream(target).use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    currentSize += read
                    val percentage = if (size > 0) (currentSize * 100 / size).toInt() else 0
                    emit(DownloadProgress(size, currentSize, percentage))
                }
            }
        }
        if (size > 0 && currentSize != size) throw IOException("Download of ${result.packageName} ended at $currentSize of $size bytes")
        logger.info { "Downloaded $currentSize bytes" }
    }

    /**
     * Verifies the downloaded package against the public key given to [checkForUpdate], then moves
     * it into the update folder. Throws when it does not verify; nothing is installed then.
     */
    fun verifyAndInstall(result: VersionCheckResult) {
        val downloaded = downloadedFile(result)
        val key = KeyFactory.getInstance("Ed25519")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(result.publicKey)))
        val verifier = Signature.getInstance("Ed25519")
        verifier.initVerify(key)
        verifier.update(Files.readAllBytes(downloaded))
        // A malformed signature (bad Base64, out-of-range values) does not verify either.
        if (!runCatching { verifier.verify(Base64.getDecoder().decode(result.signature)) }.getOrDefault(false)) {
            logger.error { "Signature of ${result.packageName} does not verify, not installing it" }
            throw SecurityException("Signature of ${result.packageName} does not verify against the built-in public key")
        }
        val installed = updateDir.resolve(result.packageName)
        Files.move(downloaded, installed, StandardCopyOption.REPLACE_EXISTING)
        logger.info { "Installed ${result.latestVersionFromServer} to $installed" }
    }

    private fun downloadedFile(result: VersionCheckResult): Path =
        updateDir.resolve("download").resolve(result.packageName)

    /**
     * Opens [url] and fails with the server's answer unless it is 200.
     */
    private fun open(url: String): HttpURLConnection {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("Update server answered ${connection.responseCode} for $url")
        }
        return connection
    }
}
