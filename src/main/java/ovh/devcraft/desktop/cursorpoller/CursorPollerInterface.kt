/*
 * Declares the one contract every platform cursor poller implements.
 */
package ovh.devcraft.desktop.cursorpoller

import kotlinx.coroutines.flow.Flow

/**
 * Retrieve cursor position
 */
interface CursorPollerInterface {
    fun cursorPositionFlow(): Flow<CursorPosition>
}
