package ovh.devcraft.desktop.nativehooks

import com.github.kwhat.jnativehook.GlobalScreen
import com.github.kwhat.jnativehook.mouse.NativeMouseEvent
import com.github.kwhat.jnativehook.mouse.NativeMouseListener
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import ovh.devcraft.shared.input.MouseButton

/**
 * Global mouse hook (jnativehook), sharing the native hook of [KeyboardNativeHook].
 */
object MouseNativeHook {
    /**
     * Registers the native hook on collection; each left or right click anywhere on the desktop comes
     * at its screen coordinates. Other buttons have no [MouseButton] and are left out.
     */
    fun mouseClickedEventFlow(): Flow<MouseClickedEvent> = callbackFlow {
        val listener = object : NativeMouseListener {
            override fun nativeMouseClicked(nativeEvent: NativeMouseEvent) {
                MouseButton.entries.firstOrNull { it.button == nativeEvent.button }?.let { button ->
                    trySend(MouseClickedEvent(nativeEvent.x, nativeEvent.y, button))
                }
            }
        }
        KeyboardNativeHook.registerNativeHook()
        GlobalScreen.addNativeMouseListener(listener)
        awaitClose { GlobalScreen.removeNativeMouseListener(listener) }
    }
}
