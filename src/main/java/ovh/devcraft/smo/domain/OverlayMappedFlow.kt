/*
 * Flow yielding upstream cursor positions shifted to overlay-relative coordinates; each collect
 * runs the upstream through a new OverlayMappedCollector wrapping the caller's collector.
 */
package ovh.devcraft.smo.domain

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ovh.devcraft.desktop.cursorpoller.CursorPosition

class OverlayMappedFlow(
    private val upstream: Flow<CursorPosition>,
    private val controller: OverlayController,
) : Flow<CursorPosition> {
    override suspend fun collect(collector: FlowCollector<CursorPosition>) {
        upstream.collect(OverlayMappedCollector(collector, controller))
    }
}
