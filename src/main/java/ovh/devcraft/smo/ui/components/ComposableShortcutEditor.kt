package ovh.devcraft.smo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.event.KeyEvent.VK_ESCAPE
import ovh.devcraft.smo.ui.theme.gruvboxDarkScheme

/**
 * Shortcut editor composable for Compose Desktop.
 *
 * Features
 * 1) Click to enter editing
 * 2) Capture from KeyDown; duplicates ignored
 * 3) Commit on first KeyUp
 * 4) ESC to cancel using nativeKeyCode (27)
 *
 * @param modifier Modifier to be applied to the Container.
 * @param initialShortcut Default shortcut to be shown at start. i.e. "Ctrl + T".
 * @param onShortcutChange Callback that triggers after Shortcut combination changes.
 */
@Composable
fun ShortcutEditor(
    modifier: Modifier = Modifier,
    initialShortcut: String = "Ctrl + T",
    onShortcutChange: (String) -> Unit
) {
    // Shortcut text state
    var shortcut by remember { mutableStateOf(initialShortcut) }

    // Edit mode
    var isEditing by remember { mutableStateOf(false) }

    // New captured key sequence
    var capturedKeys by remember { mutableStateOf(listOf<Key>()) }

    // Last shortcut set through the capture field; cleared when editing starts
    var newShortcut by remember { mutableStateOf("") }

    // Simple helper to convert a Key into readable text.
    fun keyText(key: Key): String {
        // Strips the "Key: " prefix of Key.toString().
        return key.toString().replace("Key: ", "")
    }

    Box(
        modifier = modifier
            // Small Outer Padding
            .padding(8.dp)
            // Slightly lighter gray background for whole container
            .background(gruvboxDarkScheme.surfaceContainer)
            .border(width = 1.dp, color = Color.Black)
            .width(200.dp)
            .clickable {
                // Clearing `newShortcut` here means it only holds a value set through the capture
                // field since editing last began.
                isEditing = true
                newShortcut = ""
            }
            .onKeyEvent { keyEvent ->
                if (!isEditing) return@onKeyEvent false

                // Compared against nativeKeyCode, the desktop key code, rather than a Key
                // constant.
                // Event types other than KeyDown and KeyUp are ignored but still consumed while
                // editing.
                when (keyEvent.type) {

                    KeyEventType.KeyDown -> {
                        // ESC cancels editing
                        if (keyEvent.key.nativeKeyCode == VK_ESCAPE) {
                            // Leaves `shortcut` and `capturedKeys` as they were. The list is
                            // emptied when display mode composes again.
                            isEditing = false
                            return@onKeyEvent true
                        }

                        // Capture key if not already captured
                        if (!capturedKeys.contains(keyEvent.key)) {
                            // A held key repeats KeyDown, so the contains check keeps each key
                            // once. Ctrl held while T is pressed yields [Ctrl, T] and commits as
                            // "Ctrl + T".
                            capturedKeys = capturedKeys + keyEvent.key
                        }
                    }

                    // Commits on the first KeyUp of any key, even one never captured here.
                    // Releasing the first key of "Ctrl + T" before the other still commits only
                    // what was pressed so far. A KeyUp with nothing captured commits an empty
                    // string.
                    KeyEventType.KeyUp -> {
                        // Commit the captured sequence as ONE string
                        val committed = capturedKeys.joinToString(" + ") { keyText(it) }
                        // The callback runs before local state changes, so it sees the new text
                        // before the displayed text updates.
                        onShortcutChange(committed)
                        shortcut = committed

                        isEditing = false
                    }
                }
                // Every key event is consumed while editing
                true
            },
    ) {
        // Show text or editable capture field depending on state
        if (isEditing) {
            // This field keeps its own key list, separate from the outer one. It shows "Press keys
            // to set new shortcut" until that list has entries.
            ShortcutCaptureField(
                onShortcutCaptured = {
                    newShortcut = it
                    shortcut = it
                    isEditing = false
                    onShortcutChange(it)
                },
                onCancel = {
                    isEditing = false
                    // Keep existing `shortcut` text as-is
                }
            )
        } else {
            Text(
                text = shortcut,
                modifier = Modifier
                    .align(Alignment.Center)
                    // Small Inner Padding
                    .padding(8.dp),
                color = gruvboxDarkScheme.primary,
                style = TextStyle(fontSize = 16.sp)
            )
            // Runs on each composition in display mode, so the next edit always starts from an
            // empty key list. Without it, keys from the previous commit would be prefixed onto the
            // new shortcut.
            capturedKeys = listOf()

        }

    }
}

@Composable
fun ShortcutCaptureField(
    onShortcutCaptured: (String) -> Unit,
    onCancel: () -> Unit
) {
    var capturedKeys by remember { mutableStateOf(listOf<Key>()) }
    Box(
        Modifier
            .width(200.dp)
            .background(gruvboxDarkScheme.surfaceContainer)
    ) {
        if (capturedKeys.isEmpty()) {
            Text(
                "Press keys to set new shortcut",
                modifier = Modifier.align(Alignment.Center),
                color = gruvboxDarkScheme.onSurface,
                textAlign = TextAlign.Center
            )
        } else {
            Text(
                "Current: ${capturedKeys.joinToString(" + ") { it.toString() }}"
            )
        }
    }
}
