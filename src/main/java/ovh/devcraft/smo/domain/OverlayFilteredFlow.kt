/*
 * Flow yielding only the upstream cursor positions inside the overlay; each collect starts a new
 * upstream collection through a fresh OverlayFilterCollector.
 */
package ovh.devcraft.smo.domain

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ovh.devcraft.desktop.cursorpoller.CursorPosition

class OverlayFilteredFlow(
    private val upstream: Flow<CursorPosition>,
    private val controller: OverlayController,
) : Flow<CursorPosition> {
    override suspend fun collect(collector: FlowCollector<CursorPosition>) {
        upstream.collect(OverlayFilterCollector(collector, controller))
    }
}
