package ovh.devcraft.desktop.signalingclient

import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Runs [action] once every [period] while [scope] is active.
 */
internal class PollingController(
    private val scope: CoroutineScope,
    private val period: Duration,
    private val action: suspend () -> Unit,
) {
    /**
     * Suspends for as long as it polls; cancelling the calling coroutine stops it.
     */
    suspend fun start() {
        while (scope.isActive) {
            delay(period)
            action()
        }
    }
}
