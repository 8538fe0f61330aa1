/*
 * Serializable peer description; every field has a default, so decoding succeeds when any field is
 * absent.
 */
package ovh.devcraft.webrtc.coopcursors

import kotlinx.serialization.Serializable

@Serializable
data class Peer(
    val uuid: String = "notuuid",
    val name: String = "defaultName",
    val color: Int = 0,
    val width: Int = 1,
    val height: Int = 1,
) {
    companion object
}
