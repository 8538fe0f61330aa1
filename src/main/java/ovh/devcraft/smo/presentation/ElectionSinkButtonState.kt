/*
 * Gives each sink election button state its label, covering promote, demote, their in-progress
 * forms and an elected state.
 */
package ovh.devcraft.smo.presentation

enum class ElectionSinkButtonState(
    val buttonText: String
) {
    CAN_PROMOTE(buttonText = "Promote as Sink"),
    CAN_DEMOTE(buttonText = "Relinquish Sink"),
    PROMOTING(buttonText = "Promoting"),
    DEMOTING(buttonText = "Demoting"),
    SINK_ELECTED(buttonText = "Sink elected")
}
