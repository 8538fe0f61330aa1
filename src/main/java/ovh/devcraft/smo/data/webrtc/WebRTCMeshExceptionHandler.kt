/*
 * Logs uncaught coroutine exceptions, passing the throwable to the logger, and does nothing else;
 * the caller supplies the context key when it builds this element.
 */
package ovh.devcraft.smo.data.webrtc

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import ovh.devcraft.desktop.log.Log

class WebRTCMeshExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("Exception handler WebRTCMeshController: $exception", exception)
    }
}
