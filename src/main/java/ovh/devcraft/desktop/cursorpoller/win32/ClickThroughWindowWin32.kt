package ovh.devcraft.desktop.cursorpoller.win32

import androidx.compose.ui.awt.ComposeWindow

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser

import ovh.devcraft.desktop.clickthrough.ClickThroughWindowInterface

object ClickThroughWindowWin32 : ClickThroughWindowInterface {
    override fun makeWindowClickThrough(composeWindow: ComposeWindow, isClickThrough: Boolean) {
        // A failed handle lookup is printed by getHWnd and then surfaces here as
        // IllegalArgumentException.
        val hwnd = getHWnd(composeWindow) ?: throw IllegalArgumentException("Can't have a null HWND")
        // Get current window ex style (GWL_EXSTYLE)
        val exStyle = User32.INSTANCE.GetWindowLong(hwnd, WinUser.GWL_EXSTYLE)
        // Update the ex style according to the new state (WS_EX_LAYERED, WS_EX_TRANSPARENT)
        val windowFlag =
            if (isClickThrough) {
                // Sets layered and transparent bits so mouse input passes through the window.
                exStyle or WinUser.WS_EX_LAYERED or WinUser.WS_EX_TRANSPARENT
            } else {
                // Clears only the transparent bit; the layered bit stays set once added.
                exStyle and WinUser.WS_EX_TRANSPARENT.inv()
            }
        // Applies the new style regardless of direction, then the color key is always reapplied
        // below.
        User32.INSTANCE.SetWindowLong(hwnd, WinUser.GWL_EXSTYLE, windowFlag)
        User32.INSTANCE.SetLayeredWindowAttributes(hwnd, 1, 0, WinUser.LWA_COLORKEY)
    }

    private fun getHWnd(window: ComposeWindow): WinDef.HWND? {
        return try {
            // Get the canvas component id
            val hwndValue = Native.getComponentID(window)
            // Create a new handle from the id
            WinDef.HWND(Pointer.createConstant(hwndValue))
        } catch (e: Exception) {
            e.printStackTrace()
            // Callers get null on any lookup failure instead of an exception.
            null  // Return null if unable to get HWND
        }
    }
}
