/*
 * Shows four labelled rows, one for each configurable shortcut, so the user can view and change
 * each key combo. Each row reads its current combo from screenModel.configManager.config() and
 * gives it to a ShortcutEditor. When the user edits it, a callback logs the new combo and passes
 * it to screenModel.handleShortcutChange, tagged with the matching Shortcut constant. The
 * composable holds no state of its own, so what happens to an edited combo is decided entirely by
 * handleShortcutChange.
 */
package ovh.devcraft.smo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ovh.devcraft.desktop.log.Log
import ovh.devcraft.smo.domain.Shortcut
import ovh.devcraft.smo.presentation.MainScreenModel
import ovh.devcraft.smo.ui.components.ShortcutEditor

@Composable
internal fun ShortcutEditorsContent(screenModel: MainScreenModel) {
    // Rows stack from the top in a fixed order, and that order is the only thing grouping each
    // label with its editor.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween puts the label at the left edge and the editor at the right edge of the
        // full-width row.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The label overrides the row's Top alignment to centre itself vertically against the
            // editor, which may be taller.
            Text(
                text = "Toggle overlay",
                modifier = Modifier
                    .align(alignment = Alignment.CenterVertically)
            )
            // The value is read again on each recomposition, so the editor shows whatever the
            // config holds at that moment.
            val overlayToggleShortcut = screenModel.configManager.config().overlayToggleShortcut
            // The lambda is rebuilt on every recomposition and captures only screenModel and a
            // fixed Shortcut constant.
            val onShortcutChange: (String) -> Unit = { shortcutNewCombo: String ->
                Log.d("onShortcutChange ${shortcutNewCombo}")
                screenModel.handleShortcutChange(Shortcut.OVERLAY_TOGGLE, shortcutNewCombo)
            }
            ShortcutEditor(initialShortcut = overlayToggleShortcut, onShortcutChange = onShortcutChange)
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The 5s in the label is display text only; nothing here sets or checks that duration.
            Text(
                text = "Short toggle overlay(5s)",
                modifier = Modifier
                    .align(alignment = Alignment.CenterVertically)
            )
            val shortOverlayToggleShortcut = screenModel.configManager.config().shortOverlayToggleShortcut
            // Same flow as the first row, but with the ShortToggleOverlay key.
            val onShortcutChange: (String) -> Unit = { shortcutNewCombo: String ->
                Log.d("onShortcutChange ${shortcutNewCombo}")
                screenModel.handleShortcutChange(Shortcut.SHORT_OVERLAY_TOGGLE, shortcutNewCombo)
            }
            ShortcutEditor(initialShortcut = shortOverlayToggleShortcut, onShortcutChange = onShortcutChange)
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "Toggle position emission",
                modifier = Modifier
                    .align(alignment = Alignment.CenterVertically)
            )
            val ownCursorTxToggleShortcut = screenModel.configManager.config().ownCursorTxToggleShortcut
            // The config field read above and the Shortcut constant passed here must refer to the
            // same shortcut, or the editor would show one binding while changing another.
            val onShortcutChange: (String) -> Unit = { shortcutNewCombo: String ->
                Log.d("onShortcutChange ${shortcutNewCombo}")
                screenModel.handleShortcutChange(Shortcut.OWN_CURSOR_TX_TOGGLE, shortcutNewCombo)
            }
            ShortcutEditor(initialShortcut = ownCursorTxToggleShortcut, onShortcutChange = onShortcutChange)
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "Toggle click sending",
                modifier = Modifier
                    .align(alignment = Alignment.CenterVertically)
            )
            val clickSendingToggleShortcut = screenModel.configManager.config().clickSendingToggleShortcut
            // The same pairing applies here: clickSendingToggleShortcut is displayed, and edits
            // are sent as CLICK_SENDING_TOGGLE.
            val onShortcutChange: (String) -> Unit = { shortcutNewCombo: String ->
                Log.d("onShortcutChange ${shortcutNewCombo}")
                screenModel.handleShortcutChange(Shortcut.CLICK_SENDING_TOGGLE, shortcutNewCombo)
            }
            // Adding another shortcut means repeating a row with its own label, config field and
            // Shortcut constant.
            ShortcutEditor(initialShortcut = clickSendingToggleShortcut, onShortcutChange = onShortcutChange)
        }
    }
}
