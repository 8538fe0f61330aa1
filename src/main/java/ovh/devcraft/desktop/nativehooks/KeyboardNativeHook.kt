package ovh.devcraft.desktop.nativehooks

import com.github.kwhat.jnativehook.GlobalScreen
import com.github.kwhat.jnativehook.NativeInputEvent
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Global keyboard hook (jnativehook): sees the key presses and releases of the whole desktop,
 * whichever window has the focus.
 */
object KeyboardNativeHook {
    /**
     * Registers the native hook on collection; each key press and release comes with jnativehook's
     * texts, e.g. "Space" and "Shift+Ctrl" for its modifiers ("" without any).
     */
    fun keyEventFlow(): Flow<KeyEvent> = callbackFlow {
        val listener = object : NativeKeyListener {
            override fun nativeKeyPressed(nativeEvent: NativeKeyEvent) {
                trySend(nativeEvent.toKeyEvent(isPressed = true))
            }

            override fun nativeKeyReleased(nativeEvent: NativeKeyEvent) {
                trySend(nativeEvent.toKeyEvent(isPressed = false))
            }
        }
        registerNativeHook()
        GlobalScreen.addNativeKeyListener(listener)
        awaitClose { GlobalScreen.removeNativeKeyListener(listener) }
    }

    private fun NativeKeyEvent.toKeyEvent(isPressed: Boolean) = KeyEvent(
        NativeKeyEvent.getKeyText(keyCode),
        NativeInputEvent.getModifiersText(modifiers),
        isPressed
    )

    /**
     * Registers the native hook once for all flows: jnativehook 2.2.2 stops dispatching any event
     * when it is registered a second time.
     */
    @Synchronized
    internal fun registerNativeHook() {
        if (!GlobalScreen.isNativeHookRegistered()) {
            GlobalScreen.registerNativeHook()
        }
    }

    /**
     * Stops the native hook, which ends the keyboard and the mouse events alike.
     */
    fun unregisterNativeHook() {
        GlobalScreen.unregisterNativeHook()
    }
}
