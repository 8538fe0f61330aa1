package ovh.devcraft.smo.ui

import ovh.devcraft.smo.presentation.MainScreenEvent
import ovh.devcraft.smo.presentation.MainScreenModel

/**
 * On Ui Event Reference
 *
 * A reference to the onUIEvent function of the MainScreenModel, forwarding each event to it.
 *
 * @param receiver the MainScreenModel to call the onUIEvent function
 */
internal class OnUiEventReference(private val receiver: MainScreenModel) : (MainScreenEvent) -> Unit {
    /**
     * Returns whatever onUIEvent returns, so the function type's Unit result comes from the model.
     */
    override fun invoke(event: MainScreenEvent) = receiver.onUIEvent(event)
}
