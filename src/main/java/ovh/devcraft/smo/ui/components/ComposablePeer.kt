package ovh.devcraft.smo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ovh.devcraft.smo.ui.theme.gruvboxDarkScheme
import ovh.devcraft.webrtc.coopcursors.Peer

/**
 * Composable function that displays information about a peer.
 *
 * This composable creates a UI element that shows the peer's name, round-trip time (RTT),
 * and a simple cursor with the peer's assigned color.
 *
 * @param modifier The modifier to be applied to the composable.
 * @param peer The [Peer] object containing the peer's information.
 * @param isPromoted If true, the peer's name will be displayed in bold.
 * @param rtt The round-trip time to the peer in milliseconds. If negative, it won't be displayed.
 */
@Composable
fun ComposablePeer(
    modifier: Modifier = Modifier,
    peer: Peer = Peer("fakeuuid", "dummy", Color.Red.toArgb()),
    isPromoted: Boolean = false,
    rtt: Int = 9999
) {
    Row {
        // The modifier from the caller is applied before the fixed height, padding, background and
        // border, so the caller's modifiers come first in the chain.
        Box(modifier = modifier
            .fillMaxWidth()
            .height(70.dp)
            .padding(4.dp)
            .background(gruvboxDarkScheme.surface)
            .border(1.dp, gruvboxDarkScheme.outline, RoundedCornerShape(4.dp))) {
            // The 60 dp end padding keeps the name clear of the 40 dp cursor and its 8 dp end
            // padding on the right. A long name scrolls with a marquee that stops after 10
            // iterations.
            Text(peer.name, fontWeight = if (isPromoted) FontWeight.Bold else FontWeight.Normal, color = gruvboxDarkScheme.onSurface, modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 8.dp, end = 60.dp).align(
                Alignment.TopStart).basicMarquee(iterations = 10))
            // A negative rtt shows an empty string, so the row keeps the same layout when no
            // round-trip time is available.
            Text(if (rtt < 0) "" else "$rtt ms", modifier = Modifier.align(Alignment.BottomStart).padding(start = 8.dp, bottom = 8.dp),  color = gruvboxDarkScheme.onSurfaceVariant, style = TextStyle(fontSize = 12.sp))
            // peer.color is an ARGB Int, matching how the default peer is built with toArgb, and
            // Color(Int) turns it back into a Compose color.
            SimpleCursor(Modifier.padding(end = 8.dp).align(Alignment.CenterEnd), Color(peer.color), 40.dp)
        }
    }
}
