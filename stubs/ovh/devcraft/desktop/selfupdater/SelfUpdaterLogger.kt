/*
 * Stand-in for the maker's self-updater library (ovh.devcraft.desktop.selfupdater), which can't be
 * had: only the members CoopCursors calls.
 */
package ovh.devcraft.desktop.selfupdater

/**
 * Where the updater writes what it does; each message is built by its lambda.
 */
interface SelfUpdaterLogger {
    fun debug(msg: () -> String)
    fun info(msg: () -> String)
    fun warning(msg: () -> String)
    fun error(msg: () -> String)
}
