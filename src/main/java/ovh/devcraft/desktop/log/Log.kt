package ovh.devcraft.desktop.log

import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Provides utility functions for asynchronous file-based logging with a focus on major log levels.
 */
object Log {

    private lateinit var logFile: File
    internal lateinit var fileWriter: FileWriter
    internal val logChannel: Channel<String> = Channel(Channel.UNLIMITED)
    internal var loggingJob: Job? = null
    private val showDebug = MutableStateFlow(true)
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Pruning keeps this many existing log files; files beyond it, ranked by last-modified time,
     * are deleted.
     */
    private val keepLastLogfiles = 20

    /** Initializes the logger and prunes old log files. */
    fun init(logDirectory: String, showDebug: Boolean = true) {
        this.showDebug.update { showDebug }
        val directory = File(logDirectory)
        if (!directory.exists()) {
            directory.mkdirs()
        }

        // --- Prune old logs ---
        pruneOldLogs(directory, maxLogsToKeep = keepLastLogfiles)

        // Second precision keeps names sortable by time, such as log_2024-01-05_09-30-00.txt.
        val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(Date())
        logFile = File(directory, "log_$timestamp.txt")

        // The writer is opened in append mode, so a second init within the same second reuses the
        // same file name and adds to it.
        fileWriter = FileWriter(logFile, true)

        // Consume the channel on the IO dispatcher, writing each message as a line to the file
        loggingJob = scope.launch(Dispatchers.IO) {
            // Each message is written as one line; appendLine adds the platform line separator
            // after it, and the flush puts it in the file at once.
            logChannel.consumeAsFlow().collect { message ->
                fileWriter.append(message)
                fileWriter.appendLine()
                fileWriter.flush()
            }
        }
        i("Logger initialized. Writing to ${logFile.absolutePath}")
    }

    fun e(message: String, throwable: Throwable? = null) {
        log("ERROR: $message")
        throwable?.stackTrace?.forEach { line ->
            log("  -> $line")
        }
    }

    fun d(message: String) {
        if (showDebug.value) {
            log("DEBUG: $message")
        }
    }

    fun i(message: String) {
        log("INFO: $message")
    }

    fun w(message: String, throwable: Throwable? = null) {
        log("WARN: $message")
        throwable?.stackTrace?.forEach { line ->
            log("  -> $line")
        }
    }

    /**
     * Puts the log message into the channel for asynchronous writing.
     */
    private fun log(message: String) {
        val timestamp = SimpleDateFormat("HH:mm:ss.SSS").format(Date())
        val logEntry = "$timestamp $message"
        // The channel is unlimited, so trySend queues at once and lines reach the file in call
        // order; once the channel is closed the line reaches the console only.
        logChannel.trySend(logEntry)
        // Prints to the console
        println(logEntry)
    }

    /** Closes the log channel and the file writer gracefully. */
    fun close() {
        // Blocks until the pending lines are written and the file is closed; a message logged
        // after the channel closes is lost from the file.
        runBlocking {
            logChannel.send("Logger closed.")
            logChannel.close()
            // Wait for the consumer to finish writing all pending messages
            loggingJob?.join()
            fileWriter.close()
        }
    }

    /**
     * Deletes old log files, keeping only the specified number of most recent files.
     * @param directory The directory where log files are stored.
     * @param maxLogsToKeep The maximum number of log files to keep.
     */
    fun pruneOldLogs(directory: File, maxLogsToKeep: Int) {
        if (!directory.exists() || !directory.isDirectory) {
            // This is called from init before fileWriter is set, so the message reaches the
            // console and the channel only.
            e("Directory does not exist or is not a directory: ${directory.absolutePath}")
            return
        }

        // Find all files in the directory that match the log file pattern and sort them by last modified date.
        // The most recent files will be at the beginning of the list.
        val logFiles = (directory.listFiles { file ->
            file.isFile && file.name.startsWith("log_") && file.name.endsWith(".txt")
        } ?: emptyArray<File>()).sortedByDescending { it.lastModified() }

        // Check if there are more files than the maximum allowed to keep.
        if (logFiles.size > maxLogsToKeep) {
            // Get the list of files to be deleted.
            val filesToDelete = logFiles.drop(maxLogsToKeep)

            filesToDelete.forEach { oldFile ->
                if (oldFile.delete()) {
                    d("Deleted old log file: ${oldFile.name}")
                } else {
                    w("Failed to delete old log file: ${oldFile.name}")
                }
            }
        }
    }
}
