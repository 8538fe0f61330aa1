/*
 * Reduces connection, cursor-window and peer events into the next MainScreenState. Each event
 * returns a modified copy of the given state, except Error, which pushes its text to the error
 * channel and returns null.
 */
package ovh.devcraft.smo.presentation

import kotlinx.coroutines.channels.Channel

sealed class MainScreenModelResult {
    data class Error(val message: String) : MainScreenModelResult()

    data object Connected : MainScreenModelResult()

    data object Disconnecting : MainScreenModelResult()

    data object Connecting : MainScreenModelResult()

    data object Disconnected : MainScreenModelResult()

    data object RequestCursorWindowVisible : MainScreenModelResult()

    data object RequestCursorWindowHide : MainScreenModelResult()

    data object CursorWindowHidden : MainScreenModelResult()

    data object CursorWindowVisible : MainScreenModelResult()

    data class RemotePeersChanged(val remotePeers: RemotePeers) : MainScreenModelResult()

    fun processScreenModelResult(
        state: MainScreenState,
        errorMessagesChannel: Channel<String>,
    ): MainScreenState? = when (this) {
        /**
         * The connect button becomes a disconnect button. A SINK_ELECTED election button stays
         * disabled, because the election state is left as it was.
         */
        Connected -> state.copy(
            connectButtonEnabled = true,
            connectButtonState = ConnectButtonState.CAN_DISCONNECT,
        ).run {
            // Re-enable the election button when promoting or demoting is possible
            if (state.sinkElectionButtonState in listOf(
                    ElectionSinkButtonState.CAN_PROMOTE,
                    ElectionSinkButtonState.CAN_DEMOTE,
                )
            ) copy(
                sinkElectionButtonEnabled = true,
            )
            else this
        }

        Connecting -> state.copy(
            connectButtonState = ConnectButtonState.CONNECTING,
            connectButtonEnabled = false,
        )

        /**
         * Disconnecting fully resets election to a disabled CAN_PROMOTE and clears the peer list,
         * so stale peers or sinks do not survive into the next connection.
         */
        Disconnected -> state.copy(
            connectButtonState = ConnectButtonState.CAN_CONNECT,
            connectButtonEnabled = true,
            sinkElectionButtonState = ElectionSinkButtonState.CAN_PROMOTE,
            sinkElectionButtonEnabled = false,
            displayedConnectedPeers = RemotePeers(),
        )

        Disconnecting -> state.copy(
            connectButtonState = ConnectButtonState.DISCONNECTING,
            connectButtonEnabled = false,
        )

        RequestCursorWindowHide -> TODO()

        RequestCursorWindowVisible -> TODO()

        CursorWindowHidden -> TODO()

        CursorWindowVisible -> TODO()

        is Error -> {
            // trySend does not suspend. Its result is ignored, so a message that cannot be
            // delivered is dropped.
            errorMessagesChannel.trySend(message)
            // Null tells the caller there is no new state for this event.
            null
        }

        is RemotePeersChanged -> state.copy(
            displayedConnectedPeers = remotePeers,
        ).let { newState ->
            if (newState.connectButtonState == ConnectButtonState.CAN_CONNECT) newState
            else {
                val localPeerUuid = state.localPeer.uuid
                val uuidSink = remotePeers.uuidSink

                // If the sink is the local peer, it can demote. If there is no sink, anyone can
                // promote. If another peer is sink, the button is disabled, e.g. uuidSink "B" with
                // local "A" gives SINK_ELECTED.
                if (uuidSink == localPeerUuid) newState.copy(
                    sinkElectionButtonEnabled = true,
                    sinkElectionButtonState = ElectionSinkButtonState.CAN_DEMOTE,
                ) else if (uuidSink == null) newState.copy(
                    sinkElectionButtonEnabled = true,
                    sinkElectionButtonState = ElectionSinkButtonState.CAN_PROMOTE,
                ) else newState.copy(
                    sinkElectionButtonEnabled = false,
                    sinkElectionButtonState = ElectionSinkButtonState.SINK_ELECTED,
                )
            }
        }
    }
}
