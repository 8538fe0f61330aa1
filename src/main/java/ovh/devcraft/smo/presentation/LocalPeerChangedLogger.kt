/*
 * Logs each new local peer at debug level and returns nothing.
 */
package ovh.devcraft.smo.presentation

import ovh.devcraft.desktop.log.Log
import ovh.devcraft.webrtc.coopcursors.Peer

class LocalPeerChangedLogger {
    suspend operator fun invoke(peer: Peer) {
        Log.d("Local peer changed $peer")
    }

}
