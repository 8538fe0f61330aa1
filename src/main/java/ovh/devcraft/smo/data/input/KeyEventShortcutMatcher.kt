package ovh.devcraft.smo.data.input

import ovh.devcraft.smo.domain.Shortcut

/**
 * Helper class to match keyboard events with shortcuts
 */
class KeyEventShortcutMatcher {

    /**
     * Matches a keyboard event string with shortcuts
     *
     * @param keyEventString The string representation of the key pressed/released
     * @param keyEventModifiersText The text representation of modifiers (Shift, Ctrl, etc.)
     * @param isPressedEvent Whether the key is being pressed (true) or released (false)
     * @param shortcuts The list of configured shortcuts to search
     * @return The matched Shortcut instance or null if no matching shortcut is found
     */
    fun matchEventToShortcuts(
        keyEventString: String,
        keyEventModifiersText: String,
        isPressedEvent: Boolean,
        shortcuts: List<Shortcut>,
    ): Shortcut? {
        // The list is built fresh on each call, so no key state carries between events.
        val keyEvents = mutableListOf<String>()
        // Ignore multi-character key names starting with a letter, except Space
        if (keyEventString != "Space" && keyEventString.length != 1 && keyEventString[0].isLetter()) {
            // Names like "Shift" or "F1" are dropped here; single characters, Space and names
            // starting with a non-letter continue.
            return null
        }

        // Handle key press
        if (isPressedEvent) {
            // Add key if it's different from last key
            keyEvents.lastOrNull()?.let {
                // This return needs an earlier entry in the list, which a fresh list never has.
                if (it == keyEventString) return null
            }

            keyEvents.add(keyEventString)
        }
        // Handle key release
        else {
            // On release the list is still empty, so only modifiers reach the comparison.
            keyEvents.remove(keyEventString)
        }

        // Add modifiers to the list
        // An empty modifier text splits to a single empty string, which is left out.
        val keyEventModifiersList = keyEventModifiersText.split("+").filter { it.isNotEmpty() }
        keyEvents.addAll(keyEventModifiersList)

        // Try to match with configured shortcuts
        for (shortcut in shortcuts) {
            // Shortcut combos must use " + " with spaces, unlike the bare "+" used for modifiers.
            val shortcutList = shortcut.keyCombo.split(" + ")

            // Check if number of keys matches and contents match
            // Use sets to compare regardless of order
            if (keyEvents.size == shortcutList.size && keyEvents.toSet() == shortcutList.toSet()) {
                // The first shortcut in list order wins when several match.
                return shortcut
            }
        }

        return null
    }
}
