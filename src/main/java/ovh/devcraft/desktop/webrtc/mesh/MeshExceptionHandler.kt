/*
 * Coroutine exception handler that logs a failure, prints its stack trace, publishes it on the
 * mesh manager's error flow and sets the manager's state to ERROR.
 */
package ovh.devcraft.desktop.webrtc.mesh

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import ovh.devcraft.desktop.log.Log

/**
 * The caller supplies the context key, which is handed to the base context element.
 */
internal class MeshExceptionHandler(key: CoroutineExceptionHandler.Key, private val meshManager: WebRTCMeshManager) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("WebRTCMeshManager: Coroutine Exception: ${exception.message}", exception)
        exception.printStackTrace()
        meshManager._errorFlow.tryEmit(exception) // Emit exception for listeners
        meshManager._managerState.value = MeshState.ERROR // Set state to error
    }
}
