/*
 * Pairs each cursors overlay state, both pending and settled, with the label shown on its toggle
 * button.
 */
package ovh.devcraft.smo.presentation

enum class CursorsOverlayButtonState(
    val buttonText: String
) {
    REQUEST_VISIBLE(buttonText = "Preparing cursors overlay"),
    REQUEST_INVISBLE(buttonText = "Hiding cursors overlay"),
    VISIBLE(buttonText = "Hide cursors overlay"),
    INVISIBLE(buttonText = "Show cursors overlay")
}
