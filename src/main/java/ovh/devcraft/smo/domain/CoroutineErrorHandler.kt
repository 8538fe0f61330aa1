/*
 * Coroutine context element that receives uncaught coroutine exceptions and logs each under one
 * fixed message, ignoring the context argument and rethrowing nothing.
 */
package ovh.devcraft.smo.domain

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import ovh.devcraft.desktop.log.Log

class CoroutineErrorHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("Exception occurred in OverlayController", exception)
    }
}
