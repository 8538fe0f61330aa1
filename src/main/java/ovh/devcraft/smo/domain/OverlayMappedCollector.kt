/*
 * Forwards each cursor position to the wrapped collector, shifted into overlay-relative
 * coordinates.
 */
package ovh.devcraft.smo.domain

import kotlinx.coroutines.flow.FlowCollector
import ovh.devcraft.desktop.cursorpoller.CursorPosition

class OverlayMappedCollector(
    private val collector: FlowCollector<CursorPosition>,
    private val controller: OverlayController,
) : FlowCollector<CursorPosition> {
    override suspend fun emit(value: CursorPosition) {
        // Translate the position to coordinates relative to the overlay's origin
        val position = CursorPosition(
            value.x - controller.overlayRectFlow.value.x,
            value.y - controller.overlayRectFlow.value.y,
        )
        collector.emit(position)
    }
}
