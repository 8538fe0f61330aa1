/*
 * Describes one screen by its pixel size, device ID string and position in the device array.
 */
package ovh.devcraft.smo.data

import java.awt.Dimension

data class DisplayInfo(
    val resolution: Dimension,
    val id: String,
    val index: Int
)
