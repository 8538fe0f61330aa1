/*
 * Holds compile-time constants for the app name, version, git build state and a signaling host
 * name.
 */
package ovh.devcraft.smo.buildconfig

object BuildConfig {
    const val APP_NAME: String = "CoopCursors"
    const val APP_VERSION: String = "0.0.7"
    const val GIT_CLEANTAG: Boolean = true
    const val GIT_BRANCH: String = "null"
    const val GIT_SHA: String = "c29f31ea80"

    const val SIGNALING_HOST: String = "signaling-host.example"
}
