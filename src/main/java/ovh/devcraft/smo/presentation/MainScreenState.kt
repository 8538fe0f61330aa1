/*
 * Holds everything the main screen displays as one immutable data class, so any change means
 * building a new instance, for example with copy.
 */
package ovh.devcraft.smo.presentation

import ovh.devcraft.webrtc.coopcursors.Peer

/**
 * Defaults describe an empty, invalid room id with every button disabled and no color picker
 * dialog shown.
 */
data class MainScreenState(
    val roomUuid: String = "",
    val isRoomUuidValid: Boolean = false,
    val connectButtonState: ConnectButtonState = ConnectButtonState.CAN_CONNECT,
    val connectButtonEnabled: Boolean = false,
    val toggleOverlayButtonState: CursorsOverlayButtonState = CursorsOverlayButtonState.INVISIBLE,
    val toggleOverlayButtonEnabled: Boolean = false,
    val sinkElectionButtonState: ElectionSinkButtonState = ElectionSinkButtonState.CAN_PROMOTE,
    val sinkElectionButtonEnabled: Boolean = false,
    val localPeer: Peer = Peer(),
    val displayedConnectedPeers: RemotePeers = RemotePeers(),
    val showColorPickerDialog: Boolean = false,
    val overlayToNextDisplayButtonEnabled: Boolean = false,
)
