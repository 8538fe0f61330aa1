package ovh.devcraft.desktop.cursorpoller.x11

import androidx.compose.ui.awt.ComposeWindow

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.platform.unix.X11
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

import ovh.devcraft.desktop.clickthrough.ClickThroughWindowInterface

object ClickThroughWindowX11 : ClickThroughWindowInterface {
    /**
     * Click-through empties the input shape (X Shape extension) of the window's top-level X window,
     * so pointer events go to whatever lies below it; otherwise the input shape is reset to the
     * whole window. What the window draws is left unchanged either way.
     */
    override fun makeWindowClickThrough(composeWindow: ComposeWindow, isClickThrough: Boolean) {
        val x11 = X11.INSTANCE
        val display = x11.XOpenDisplay(null) ?: error("Cannot open the X display")
        try {
            val window = getTopLevelWindow(x11, display, X11.Window(Native.getComponentID(composeWindow)))
            // A 1x1 bitmap with its only bit cleared is an empty input region; no bitmap resets it.
            val mask = if (isClickThrough) {
                x11.XCreateBitmapFromData(display, window, Memory(1).apply { clear() }, 1, 1)
            } else {
                X11.Pixmap(0)
            }
            X11.Xext.INSTANCE.XShapeCombineMask(display, window, X11.Xext.ShapeInput, 0, 0, mask, X11.Xext.ShapeSet)
            if (isClickThrough) {
                x11.XFreePixmap(display, mask)
            }
            x11.XFlush(display)
        } finally {
            x11.XCloseDisplay(display)
        }
    }

    /**
     * The window handle AWT gives may be a child of the frame's own X window: walks up to the
     * window whose parent is the root, whose input shape covers all of its children.
     */
    private fun getTopLevelWindow(x11: X11, display: X11.Display, window: X11.Window): X11.Window {
        val root = X11.WindowByReference()
        val parent = X11.WindowByReference()
        val children = PointerByReference()
        val childrenCount = IntByReference()
        var current = window
        while (true) {
            x11.XQueryTree(display, current, root, parent, children, childrenCount)
            children.value?.let { x11.XFree(it) }
            if (parent.value == null || parent.value == root.value) {
                return current
            }
            current = parent.value
        }
    }
}
