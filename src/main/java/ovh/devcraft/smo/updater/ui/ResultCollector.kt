/*
 * Feeds each result from the updater screen model back into that model's state, passing the
 * screen's error channel and a callback that makes MainScreen the navigator's new root.
 */
package ovh.devcraft.smo.updater.ui

import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.flow.FlowCollector
import ovh.devcraft.smo.newRoot
import ovh.devcraft.smo.ui.MainScreen
import ovh.devcraft.smo.updater.presentation.UpdaterScreenModel
import ovh.devcraft.smo.updater.presentation.UpdaterScreenModelResult

internal class ResultCollector(
    private val updaterScreenModel: UpdaterScreenModel,
    private val screen: SelfUpdateScreen,
    private val navigator: Navigator,
) : FlowCollector<UpdaterScreenModelResult> {
    override suspend fun emit(value: UpdaterScreenModelResult) {
        // A null result leaves the state untouched, because the elvis return skips the assignment.
        updaterScreenModel.state = value.processUpdaterScreenModelResult(
            updaterScreenModel.state,
            screen.errorMessagesChannel,
        ) {
            navigator.newRoot(MainScreen())
        } ?: return
    }
}
