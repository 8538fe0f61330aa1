/*
 * Launches each key event's processing in a new coroutine on the model scope, so emit returns
 * without waiting.
 */
package ovh.devcraft.smo.presentation

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import ovh.devcraft.desktop.nativehooks.KeyEvent

class KeyEventCollector(private val model: MainScreenModel) : FlowCollector<KeyEvent> {
    override suspend fun emit(value: KeyEvent) {
        model.scope.launch {
            model.processKeyEvent(value)
        }
    }

}
