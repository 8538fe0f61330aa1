package ovh.devcraft.desktop.cursorpoller.x11

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import ovh.devcraft.desktop.cursorpoller.CursorPollerInterface
import ovh.devcraft.desktop.cursorpoller.CursorPosition

/**
 * Cursor poller for Linux environments with X11
 */
object CursorPollerX11 : CursorPollerInterface {
    override fun cursorPositionFlow(): Flow<CursorPosition> {
        // Completes immediately, so collectors on Linux receive no positions.
        return flow {
            // Emits nothing on X11
        }
    }
}
