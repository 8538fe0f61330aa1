/*
 * Draws circular cursor markers on Compose canvases and places each one so its centre sits on a
 * cursor point given in pixels. The remote-peer SimpleCursor reads the peer's cursor flow through
 * emitOnTimeoutExpired and hides the marker once updates stop for 200 ms. The local ClickCursor
 * collects a position StateFlow and copies a visibility flag on each position update. Both take
 * their colour from the peer's color value, and the overloads without flows only draw the canvas
 * wherever the caller's modifier puts it.
 */
package ovh.devcraft.smo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.transformLatest
import ovh.devcraft.desktop.cursorpoller.CursorPosition
import ovh.devcraft.smo.domain.PeerCursorContext
import ovh.devcraft.webrtc.coopcursors.Peer

@Composable
fun SimpleCursor(
    peerCursorContext: PeerCursorContext,
    cursorSize: Dp = 68.dp,
) {
    // Position and visibility outlive recomposition; the effect below writes them, and reading
    // them here recomposes this function. The marker starts hidden so nothing shows at (0, 0)
    // before the first update.
    val cursorPosition = remember { mutableStateOf(CursorPosition(0, 0)) }
    val isVisible = remember { mutableStateOf(false) }
    val peer = peerCursorContext.peer.collectAsState()
    // Keyed on the flow, so a new cursorFlow instance cancels the old collection and starts a new
    // one.
    LaunchedEffect(peerCursorContext.cursorFlow) {
        // A (-1, -1) position is emitted when no update arrives within 200 ms
        peerCursorContext.cursorFlow
            .emitOnTimeoutExpired(200L, CursorPosition(-1, -1))
            .collect { position ->
                if (position.x == -1 && position.y == -1) {
                    isVisible.value = false
                } else {
                    cursorPosition.value = position
                    isVisible.value = true
                }
            }
    }
    // Returning early emits nothing, so the canvas leaves the composition while the marker is
    // hidden.
    if (!isVisible.value) {
        return
    }

    SimpleCursorCanvas(
        modifier = Modifier
            .size(cursorSize)
            .graphicsLayer {
                // graphicsLayer translation is in pixels, like the position, so half the size is
                // converted to pixels; the circle centres on the position at any density.
                translationX = cursorPosition.value.x - (cursorSize / 2).toPx()
                // For example, with 68.dp at density 2 the half size is 68 px, so position (300,
                // 200) becomes a translation of (232, 132).
                translationY = cursorPosition.value.y - (cursorSize / 2).toPx()
            },
        color = Color(peer.value.color),
    )
}

/**
 * Passes every value on, and emits [timeoutValue] once when no new value follows within
 * [timeoutMillis].
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Flow<T>.emitOnTimeoutExpired(timeoutMillis: Long, timeoutValue: T): Flow<T> = transformLatest { value ->
    emit(value)
    // A new value cancels this wait, so only a silence of timeoutMillis reaches the emit below.
    delay(timeoutMillis)
    // Runs once per silence: after it the block ends, and nothing more is sent until upstream
    // emits again.
    emit(timeoutValue)
}

@Composable
fun SimpleCursorCanvas(
    modifier: Modifier,
    cursorSize: Dp = 68.dp,
    color: Color,
) {
    // Radii stay in dp and are scaled by density in the draw scope; 68.dp gives 34 for the ring,
    // which meets the canvas edges, and about 9.7 for the dot.
    val outerCircleRadius = cursorSize.value / 2
    val innerCircleRadius = cursorSize.value / 7

    Canvas(modifier = modifier.size(cursorSize)) {
        // The stroke is 4 px at any density and is centred on the radius, so half of it reaches
        // past the canvas edge.
        drawCircle(color = color, radius = outerCircleRadius * density, style = Stroke(width = 4f))
        drawCircle(
            color = color,
            radius = innerCircleRadius * density,
            center = Offset(x = size.width / 2, y = size.height / 2),
        )
    }
}

@Composable
fun SimpleCursor(
    modifier: Modifier = Modifier,
    color: Color = Color.Red,
    cursorSize: Dp = 68.dp,
) {
    SimpleCursorCanvas(modifier, cursorSize, color)
}

@Composable
fun ClickCursorCanvas(
    modifier: Modifier,
    cursorSize: Dp = 68.dp,
    color: Color,
) {
    val outerCircleRadius = cursorSize.value / 2
    // The cross spans a square one third of the size on each side, about 22.7 dp for 68.dp.
    val barHalfLength = cursorSize.value / 6f

    Canvas(modifier = modifier.size(cursorSize)) {
        drawCircle(color = color, radius = outerCircleRadius * density, style = Stroke(width = 4f))
        // The cross is centred on the canvas, its half length converted to pixels.
        val barHalfLengthPx = barHalfLength * density
        drawLine(
            color = color,
            start = Offset(center.x - barHalfLengthPx, center.y - barHalfLengthPx),
            end = Offset(center.x + barHalfLengthPx, center.y + barHalfLengthPx),
            strokeWidth = 2f,
        )
        drawLine(
            color = color,
            start = Offset(center.x + barHalfLengthPx, center.y - barHalfLengthPx),
            end = Offset(center.x - barHalfLengthPx, center.y + barHalfLengthPx),
            strokeWidth = 2f,
        )
    }
}

@Composable
fun ClickCursor(
    modifier: Modifier = Modifier,
    color: Color = Color.Red,
    cursorSize: Dp = 68.dp,
) {
    ClickCursorCanvas(modifier, cursorSize, color)
}

@Composable
fun ClickCursor(
    displayLocalCursor: StateFlow<Boolean>,
    localPeerFlow: StateFlow<Peer>,
    localCursorPosition: StateFlow<CursorPosition>,
    cursorSize: Dp = 68.dp,
) {
    val cursorPosition = remember { mutableStateOf(CursorPosition(0, 0)) }
    val isVisible = remember { mutableStateOf(false) }
    val localPeer = localPeerFlow.collectAsState()
    // displayLocalCursor is read only when a position arrives, so changing it shows or hides the
    // marker at the next position update, not at once.
    LaunchedEffect(localCursorPosition) {
        localCursorPosition.collect { position ->
            cursorPosition.value = position
            isVisible.value = displayLocalCursor.value
        }
    }
    if (!isVisible.value) {
        return
    }
    // Centred on the position in the same way as SimpleCursor, using the local peer's colour.
    ClickCursorCanvas(
        modifier = Modifier
            .size(cursorSize)
            .graphicsLayer {
                translationX = cursorPosition.value.x - (cursorSize / 2).toPx()
                translationY = cursorPosition.value.y - (cursorSize / 2).toPx()
            },
        color = Color(localPeer.value.color),
    )
}
