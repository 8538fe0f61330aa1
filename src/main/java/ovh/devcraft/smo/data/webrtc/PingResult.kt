package ovh.devcraft.smo.data.webrtc

/**
 * Data class representing the result of a ping operation between connected peers.
 *
 * @property rtt Round-trip time of the ping. Defaults to -1.
 * @property offset Clock offset relative to the remote peer. Defaults to -1.
 */
data class PingResult(val rtt: Int = -1, val offset: Int = -1)
