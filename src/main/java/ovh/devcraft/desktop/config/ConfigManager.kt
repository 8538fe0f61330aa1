package ovh.devcraft.desktop.config

import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import ovh.devcraft.desktop.log.Log
import ovh.devcraft.desktop.platforms.Platforms

/**
 * ConfigManager is a class responsible for managing application configuration.
 * It handles loading, saving, and providing access to configuration data using Kotlin's Serialization and Flow for state management.
 *
 * @property appName The name of the application, used for determining the configuration directory.
 */
class ConfigManager<T>(
    appName: String,
    private val serializer: KSerializer<T>,
    private val defaultConfigProvider: () -> T,
    private val postLoadProcessor: ((T) -> Pair<T, Boolean>)? = null
) {
    private val localAppDataPath: String? = System.getenv("LOCALAPPDATA") ?: System.getenv("APPDATA")
    /**
     * Determines the configuration directory based on the operating system.
     */
    val configDirPath: Path = when (Platforms.currentOperatingSystem) {
        // On Windows the non-null assertion throws during construction when neither LOCALAPPDATA
        // nor APPDATA is set.
        Platforms.OS.WINDOWS -> Paths.get(localAppDataPath!!, appName)
        // For example, appName "MyApp" gives "<user.home>/.myapp" on macOS and Linux.
        Platforms.OS.MACOS, Platforms.OS.LINUX -> Paths.get(System.getProperty("user.home") + "/.${appName.lowercase()}")
    }

    /**
     * Path to the main configuration file.
     */
    private val configFilePath = configDirPath.resolve("config.json")

    /**
     * JSON serializer configured for pretty printing, ignoring unknown keys,
     * and encoding default values.
     */
    private val jsonFormat = Json {
        prettyPrint = true
        // Unknown keys are ignored so a file holding fields the current type lacks still loads
        // instead of falling back to defaults.
        ignoreUnknownKeys = true
        // Defaults are written out so the saved file lists every field.
        encodeDefaults = true
    }

    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        Log.e("Exception occurred ConfigManager $exception")
        exception.stackTrace.forEach {
            Log.e(it.toString())
        }
    }

    /**
     * Saves and updates run one at a time, in the order they were started, so the file always
     * holds the newest config.
     */
    private val configDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * SupervisorJob keeps one failed save from cancelling later saves launched on this scope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + configDispatcher + exceptionHandler
    )

    // Internal flow to hold the current state of the configuration
    /**
     * Internal mutable state flow to manage and provide updates for the configuration.
     */
    private val _configFlow: MutableStateFlow<T> = MutableStateFlow(loadConfig())

    /**
     * Publicly exposed config flow for consumers to observe changes.
     */
    val configFlow: StateFlow<T> = _configFlow.asStateFlow()

    /**
     * Public access to the current configuration.
     */
    fun config(): T = _configFlow.value

    /**
     * Updates the configuration and saves it to storage.
     * @param newConfig The new configuration to apply.
     */
    suspend fun updateConfig(newConfig: T) = withContext(configDispatcher) {
        // The flow is updated before the write, so observers see the new value even if saving then
        // fails and is only logged.
        _configFlow.update { newConfig }
        saveConfig(newConfig)
    }


    /**
     * Loads the configuration from file or initializes with default values if it doesn't exist.
     * @return The loaded or default configuration.
     */
    private fun loadConfig(): T {
        if (!configFilePath.exists()) {
            val defaultConfig = defaultConfigProvider()
            // The default save runs in the background, so the constructor returns before the file
            // exists, but before any later update's write; a write failure is only logged.
            scope.launch {
                saveConfig(defaultConfig)
            }
            return defaultConfig
        }

        return try {
            val loadedConfig = jsonFormat.decodeFromString(serializer, configFilePath.toFile().readText())
            // Without a postLoadProcessor the loaded value is used as-is and nothing is rewritten;
            // the Boolean decides whether the processed value is written back.
            val (processedConfig, shouldSave) = postLoadProcessor?.invoke(loadedConfig) ?: Pair(loadedConfig, false)
            if (shouldSave) {
                scope.launch {
                    saveConfig(processedConfig)
                }
            }
            processedConfig
        } catch (e: Exception) {
            // Any read or decode failure falls back to defaults, and the save below then
            // overwrites the unreadable file with those defaults.
            Log.e("Failed to load or parse config file: $configFilePath. Using default.", e)
            val defaultConfig = defaultConfigProvider()
            scope.launch {
                saveConfig(defaultConfig)
            }
            defaultConfig
        }
    }

    /**
     * Saves the given configuration to file.
     * @param config The configuration to save.
     */
    private suspend fun saveConfig(config: T) {
        withContext(configDispatcher) {
            if (!configDirPath.exists()) {
                configDirPath.createDirectories()
            }
            try {
                val configText = jsonFormat.encodeToString(serializer, config)
                configFilePath.toFile().writeText(configText)
            } catch (e: Exception) {
                Log.e("Failed to save config file: $configFilePath", e)
            }
        }
    }
}
