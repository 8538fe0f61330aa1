package ovh.devcraft.smo.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import java.time.Instant
import kotlinx.coroutines.flow.FlowCollector
import ovh.devcraft.desktop.cursorpoller.CursorPosition

/**
 * A [FlowCollector] implementation for handling simple cursor events.
 *
 * This class is responsible for collecting [CursorPosition] updates emitted by a flow
 * and updating the visibility and position of the simple cursor on the UI. It uses
 * [withFrameNanos] to ensure that updates are synchronized with the UI's frame changes.
 *
 * @property cursorPosition A [MutableState] holding the current [CursorPosition] of the simple
 *                          cursor. This state is updated when a new position is emitted.
 * @property isVisible A [MutableState] holding the visibility state of the simple cursor.
 *                     This state is updated based on the age of the current position.
 */
internal class SimpleCursorFlowCollector(
    private val cursorPosition: MutableState<CursorPosition>,
    private val isVisible: MutableState<Boolean>
) : FlowCollector<CursorPosition> {

    /**
     * Emits a new [CursorPosition] and updates the simple cursor's position and visibility.
     *
     * This function is called when a new [CursorPosition] is received from the flow.
     * It updates the [cursorPosition] state with the new position and sets the [isVisible]
     * state based on whether the position is valid and whether the position happened less than 200 ms ago.
     *
     * @param value The new [CursorPosition] to be displayed.
     */
    override suspend fun emit(value: CursorPosition) =
        withFrameNanos {
            cursorPosition.setSimpleCursorPosition(value)
            // The time is taken inside the frame callback, so the 200 ms age is measured at the
            // frame that applies the update, not when the value was emitted.
            val now = Instant.now()
            // A position of exactly (-1, -1) counts as no position and hides the cursor; a
            // position with only one coordinate at -1 still shows it. The cursor is also hidden
            // once its timestamp is 200 ms or more before now, for example a timestamp at 1000 ms
            // checked at 1200 ms.
            isVisible.setSimpleCursorVisible((cursorPosition.getSimpleCursorPosition().x != -1 || cursorPosition.getSimpleCursorPosition().y != -1) && cursorPosition.getSimpleCursorPosition().timestamp.plusMillis(200).isAfter(now))
        }
}

private fun MutableState<CursorPosition>.setSimpleCursorPosition(position: CursorPosition) {
    value = position
}

private fun MutableState<CursorPosition>.getSimpleCursorPosition(): CursorPosition = value

private fun MutableState<Boolean>.setSimpleCursorVisible(isVisible: Boolean) {
    value = isVisible
}
