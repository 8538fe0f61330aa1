/*
 * Drives result handling: it collects the model's result flow through a ResultCollector built from
 * the same model, screen and navigator.
 */
package ovh.devcraft.smo.updater.ui

import cafe.adriel.voyager.navigator.Navigator
import ovh.devcraft.smo.updater.presentation.UpdaterScreenModel

internal class ResultFlowCollector(
    private val updaterScreenModel: UpdaterScreenModel,
    private val screen: SelfUpdateScreen,
    private val navigator: Navigator,
) {
    /**
     * Suspends for as long as the flow keeps emitting.
     */
    suspend fun collect() {
        updaterScreenModel.screenModelResultFlow.collect(
            ResultCollector(
                updaterScreenModel,
                screen,
                navigator
            )
        )
    }
}
