/*
 * Bundles per-peer observable state: the peer, its latest ping result and its cursor position,
 * each a MutableStateFlow.
 */
package ovh.devcraft.smo.domain

import kotlinx.coroutines.flow.MutableStateFlow
import ovh.devcraft.desktop.cursorpoller.CursorPosition
import ovh.devcraft.smo.data.webrtc.PingResult
import ovh.devcraft.webrtc.coopcursors.Peer

data class PeerCursorContext(
    val peer: MutableStateFlow<Peer>,
    val ping: MutableStateFlow<PingResult> = MutableStateFlow(PingResult()),
    val cursorFlow: MutableStateFlow<CursorPosition> = MutableStateFlow(CursorPosition(0, 0)),
) {
    /**
     * Derived on each access from the current peer value, so it tracks peer replacements.
     */
    val uuid: String
        get() = peer.value.uuid
}
