/*
 * Reads the local AWT screen devices to list displays, find the display that contains a window's
 * top-left corner and move a window to the following display. Each call fetches the device array
 * again, so nothing is cached, and the window lookups throw when that corner lies on no display.
 */
package ovh.devcraft.smo.data

import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Window

class DisplayManager {

    fun listConnectedDisplays() : List<DisplayInfo> {
        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
        return ge.screenDevices.mapIndexedNotNull { index, screen ->
            val resolution = Dimension(
                screen.defaultConfiguration.bounds.width,
                screen.defaultConfiguration.bounds.height
            )
            DisplayInfo(resolution, screen.iDstring, index)
        }
    }

    /**
     * Returns the array position of the first display whose bounds contain the window's top-left
     * corner, so overlapping bounds resolve to the lower index.
     */
    private fun getDisplayIndexForWindow(window: Window) : Int {
        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
        val screens = ge.screenDevices
        // locationOnScreen requires the window to be showing on screen.
        val windowLocation = window.locationOnScreen
        screens.forEachIndexed { index, screen ->
            if (screen.defaultConfiguration.bounds.contains(windowLocation))  {
                return index
            }
        }
        throw IndexOutOfBoundsException("Window index not found")
    }

    fun getDisplayWindowRectangleForWindow(window: Window) : Rectangle {
        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
        val screens = ge.screenDevices
        val windowLocation = window.locationOnScreen
        screens.forEachIndexed { index, screen ->
            val bounds = screen.defaultConfiguration.bounds
            if (bounds.contains(windowLocation))  {
                return bounds
            }
        }
        throw IndexOutOfBoundsException("Window index not found")
    }

    fun moveWindowToNextDisplay(window: Window) {
        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
        val screens = ge.screenDevices
        // Wraps around: with three displays and the window on index 2, (2 + 1) % 3 gives 0.
        val nextIndex = (getDisplayIndexForWindow(window) + 1) % screens.size
        val target = screens[nextIndex].defaultConfiguration.bounds
        window.setLocation(target.x, target.y)
        // Puts the window at the target display's top-left corner and sizes it to fill that
        // display.
        window.setSize(screens[nextIndex].defaultConfiguration.bounds.size)
    }

    fun getPrimaryScreenDimension() : Rectangle {
        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
        val screens = ge.screenDevices
        return screens[0].defaultConfiguration.bounds
    }
}
