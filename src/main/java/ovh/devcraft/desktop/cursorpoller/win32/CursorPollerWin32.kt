/*
 * Polls the Windows cursor about every 16 ms and emits each reading as a timestamped
 * CursorPosition, with the native calls run on the IO dispatcher.
 */
package ovh.devcraft.desktop.cursorpoller.win32

import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import ovh.devcraft.desktop.cursorpoller.CursorPollerInterface
import ovh.devcraft.desktop.cursorpoller.CursorPosition

/**
 * Cursor poller for windows operating system.
 */
object CursorPollerWin32 : CursorPollerInterface {
    override fun cursorPositionFlow(): Flow<CursorPosition> {
        return flow {
            val user32 = User32.INSTANCE
            // One POINT is reused: GetCursorPos overwrites it on each pass before its coordinates
            // are emitted.
            val point = WinDef.POINT()

            while (true) {
                // Ends the endless loop once the collector is cancelled.
                currentCoroutineContext().ensureActive()

                user32.GetCursorPos(point)
                emit(CursorPosition(point.x, point.y))

                // 60 FPS
                delay(16)
            }
        }.flowOn(Dispatchers.IO)
    }
}
