/*
 * Enumerates the connect button's four states, each carrying the label that the button shows.
 */
package ovh.devcraft.smo.presentation

enum class ConnectButtonState(
    val buttonText: String
) {
    CONNECTING(buttonText = "Connecting"),
    DISCONNECTING(buttonText = "Disconnecting"),
    CAN_DISCONNECT(buttonText = "Disconnect"),
    CAN_CONNECT(buttonText = "Connect")
}
