package ovh.devcraft.desktop.cursorpoller.x11

import com.sun.jna.platform.unix.X11
import com.sun.jna.ptr.IntByReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import ovh.devcraft.desktop.cursorpoller.CursorPollerInterface
import ovh.devcraft.desktop.cursorpoller.CursorPosition

/**
 * Cursor poller for Linux environments with X11
 */
object CursorPollerX11 : CursorPollerInterface {
    /**
     * Blocking native calls run on the IO dispatcher via flowOn. Each collector opens its own
     * connection to the X display named by DISPLAY, closed when the collection ends.
     */
    override fun cursorPositionFlow(): Flow<CursorPosition> {
        return flow {
            val x11 = X11.INSTANCE
            val display = x11.XOpenDisplay(null) ?: error("Cannot open the X display")
            try {
                val root = x11.XDefaultRootWindow(display)
                // The return holders are reused for every read; only the root coordinates are used.
                val rootReturn = X11.WindowByReference()
                val childReturn = X11.WindowByReference()
                val rootX = IntByReference()
                val rootY = IntByReference()
                val windowX = IntByReference()
                val windowY = IntByReference()
                val mask = IntByReference()

                while (true) {
                    // Stops the infinite loop promptly once the collector is cancelled.
                    currentCoroutineContext().ensureActive()

                    x11.XQueryPointer(display, root, rootReturn, childReturn, rootX, rootY, windowX, windowY, mask)
                    emit(CursorPosition(rootX.value, rootY.value))

                    // 60 FPS
                    delay(16)
                }
            } finally {
                x11.XCloseDisplay(display)
            }
        }.flowOn(Dispatchers.IO)
    }
}
