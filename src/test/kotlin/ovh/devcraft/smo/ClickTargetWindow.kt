package ovh.devcraft.smo

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlinx.coroutines.channels.Channel

/**
 * Opens a window at (100, 100, 300 x 200) on the test's display and gives each click on it to [clicks].
 */
fun openClickTargetWindow(title: String, clicks: Channel<MouseEvent>): JFrame {
    lateinit var frame: JFrame
    // The frame is built and shown on the event dispatch thread, and is ready once this call
    // returns.
    SwingUtilities.invokeAndWait {
        frame = JFrame(title).apply {
            setBounds(100, 100, 300, 200)
            contentPane.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // trySend never blocks the event dispatch thread. A click is dropped if the
                    // channel is full or closed.
                    clicks.trySend(e)
                }
            })
            isVisible = true
        }
    }
    return frame
}
