package ovh.devcraft.smo.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import ovh.devcraft.desktop.cursorpoller.CursorPosition

/**
 * A [FlowCollector] implementation for handling click cursor events.
 *
 * This class is responsible for collecting [CursorPosition] updates emitted by a flow
 * and updating the visibility and position of the click cursor on the UI. It uses
 * [withFrameNanos] to ensure that updates are synchronized with the UI's frame changes.
 *
 * @property displayLocalCursor A [StateFlow] indicating whether the local cursor should be displayed.
 *                              This controls the visibility of the click cursor.
 * @property cursorPosition A [MutableState] holding the current [CursorPosition] of the click cursor.
 *                          This state is updated when a new position is emitted.
 * @property isVisible A [MutableState] holding the visibility state of the click cursor.
 *                     This state is updated based on the [displayLocalCursor] flow.
 */
internal class ClickCursorFlowCollector(
    private val displayLocalCursor: StateFlow<Boolean>,
    private val cursorPosition: MutableState<CursorPosition>,
    private val isVisible: MutableState<Boolean>
) : FlowCollector<CursorPosition> {

    /**
     * Emits a new [CursorPosition] and updates the click cursor's position and visibility.
     *
     * This function is called when a new [CursorPosition] is received from the flow.
     * It updates the [cursorPosition] state with the new position and sets the [isVisible]
     * state based on the current value of [displayLocalCursor].
     *
     * @param value The new [CursorPosition] to be displayed.
     */
    override suspend fun emit(value: CursorPosition) = withFrameNanos {
        // Both writes happen inside the same frame callback, so a recomposition sees the new
        // position and the matching visibility together rather than one without the other. Each
        // emit suspends until the next frame, which paces collection to the frame rate.
        cursorPosition.setClickCursorPosition(value)
        // Visibility is read from the current value of displayLocalCursor on every emit, so a
        // change to that flow only takes effect when the next position arrives.
        isVisible.setClickCursorVisible(displayLocalCursor.value)
    }
}

private fun MutableState<CursorPosition>.setClickCursorPosition(position: CursorPosition) {
    value = position
}

private fun MutableState<Boolean>.setClickCursorVisible(isVisible: Boolean) {
    value = isVisible
}
