/*
 * Models main screen user input as a closed set of events, so a `when` over them can be
 * exhaustive. Username, room and color changes carry their new value, while clicks and dialog
 * requests carry no data.
 */
package ovh.devcraft.smo.presentation

sealed class MainScreenEvent {

    data class UsernameChanged(
        val username: String
    ) : MainScreenEvent()

    data class RoomUuidChanged(
        val roomUuid: String
    ) : MainScreenEvent()

    data object ConnectClicked : MainScreenEvent()

    data object ToggleOverlayClicked : MainScreenEvent()

    data object OverlayNextScreenClicked : MainScreenEvent()

    data object ElectionButtonClicked : MainScreenEvent()

    data class UserColorChanged(
        val color: Int
    ) : MainScreenEvent()

    data object ShowColorPickerDialog : MainScreenEvent()

    data object DismissColorPickerDialog : MainScreenEvent()
}
