/*
 * Wraps a downstream collector, dropping cursor positions outside the overlay rectangle and
 * forwarding the rest unchanged.
 */
package ovh.devcraft.smo.domain

import kotlinx.coroutines.flow.FlowCollector
import ovh.devcraft.desktop.cursorpoller.CursorPosition

class OverlayFilterCollector(
    private val collector: FlowCollector<CursorPosition>,
    private val controller: OverlayController,
) : FlowCollector<CursorPosition> {
    override suspend fun emit(value: CursorPosition) {
        // Only pass on positions that lie inside the overlay
        if (controller.overlayRectFlow.value.contains(value.x, value.y)) {
            collector.emit(value)
        }
    }
}
