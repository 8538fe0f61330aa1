/*
 * Adapts the controller into a flow collector by forwarding each mouse click event unchanged, so
 * collection waits for each call to finish.
 */
package ovh.devcraft.smo.domain

import kotlinx.coroutines.flow.FlowCollector
import ovh.devcraft.desktop.nativehooks.MouseClickedEvent

class MouseClickCollector(
    private val controller: OverlayController,
) : FlowCollector<MouseClickedEvent> {
    override suspend fun emit(value: MouseClickedEvent) {
        controller.processRawMouseClickEvent(value)
    }
}
