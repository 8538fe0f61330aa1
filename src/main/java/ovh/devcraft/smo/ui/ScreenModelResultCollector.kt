/*
 * Feeds the model's result flow back into its state: each result is processed against the current
 * state and the screen's error channel. A non-null returned state replaces mainScreenModel.state,
 * and null leaves it unchanged.
 */
package ovh.devcraft.smo.ui

import kotlinx.coroutines.flow.FlowCollector
import ovh.devcraft.smo.presentation.MainScreenModel
import ovh.devcraft.smo.presentation.MainScreenModelResult

internal class ScreenModelResultCollector(
    private val mainScreenModel: MainScreenModel,
    private val screen: MainScreen,
) : FlowCollector<MainScreenModelResult> {
    override suspend fun emit(value: MainScreenModelResult) {
        value.processScreenModelResult(
            mainScreenModel.state,
            screen.errorMessagesChannel,
        )?.let { newState ->
            mainScreenModel.state = newState
        }
    }
}
