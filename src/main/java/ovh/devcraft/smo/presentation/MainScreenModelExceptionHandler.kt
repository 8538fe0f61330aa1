/*
 * Logs any uncaught coroutine exception at error level instead of rethrowing it; it is keyed by
 * CoroutineExceptionHandler, so a coroutine context containing it uses it.
 */
package ovh.devcraft.smo.presentation

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import ovh.devcraft.desktop.log.Log

class MainScreenModelExceptionHandler :
    AbstractCoroutineContextElement(key = CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("Exception occurred in MainScreenModel", exception)
    }
}
