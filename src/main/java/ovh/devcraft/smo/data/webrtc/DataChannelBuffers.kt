package ovh.devcraft.smo.data.webrtc

import java.nio.ByteBuffer
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ovh.devcraft.desktop.log.Log

/**
 * Shared pool of ByteBuffers for data channel communications.
 */
object DataChannelBuffers {

    /**
     * Enables verbose buffer logging.
     */
    private val VERBOSE = MutableStateFlow(false)

    /**
     * Standard buffer size used for data transfers.
     */
    private const val bufferSize = 1024

    /**
     * Maximum number of ByteBuffers in the pool.
     */
    private const val poolSize = 100

    /**
     * Wrapper class for ByteBuffer to track by identity instead of content
     */
    class BufferWrapper(val buffer: ByteBuffer) {
        /**
         * Two wrappers are equal only when they hold the very same ByteBuffer instance.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is BufferWrapper) return false
            // Compare by buffer identity, not content
            return buffer === other.buffer
        }

        override fun hashCode(): Int {
            // Identity hash keeps set lookups stable while the buffer's contents change.
            return System.identityHashCode(buffer)
        }

        override fun toString(): String {
            return "BufferWrapper(${System.identityHashCode(buffer)})"
        }
    }

    /**
     * Collection of buffers ready for use.
     */
    private val bufferPool = ArrayDeque<ByteBuffer>(poolSize).apply {
        // Direct buffers: the data channel sends a direct buffer's bytes without copying its array.
        repeat(poolSize) { addLast(ByteBuffer.allocateDirect(bufferSize)) }
    }

    /**
     * Set of buffers currently in use, tracked by object identity.
     */
    private val inUseBuffers = mutableSetOf<BufferWrapper>()

    /** Synchronization mutex for buffer pool operations. */
    private val mutex = Mutex()

    /**
     * Acquires a ByteBuffer from the pool.
     * This method suspends until a buffer becomes available.
     *
     * @return A ByteBuffer taken from the pool
     */
    suspend fun acquire(): ByteBuffer {
        mutex.withLock {
            // Poll the pool, letting the lock go during each wait so that release can add a buffer.
            while (bufferPool.isEmpty()) {
                Log.w("No available buffers, waiting...")
                // Polls every 10 ms for as long as the pool stays empty.
                mutex.unlock()
                try {
                    delay(10L)
                } finally {
                    withContext(NonCancellable) { mutex.lock() }
                }
            }

            // Buffers are taken from the front and returned at the back, so reuse cycles through
            // the pool.
            val buffer = bufferPool.removeFirst().also { buffer ->
                if (VERBOSE.value) {
                    println("Allocated buffer. In use: ${inUseBuffers.size}/$poolSize")
                }
                // Tracking the buffer here is what lets release accept it back later.
                inUseBuffers.add(BufferWrapper(buffer))
                // Reset position to ensure buffer is ready for use
                buffer.clear()
            }

            return buffer
        }
    }

    /**
     * Returns a ByteBuffer to the pool for reuse.
     * The buffer's position is reset to 0 before returning to the pool.
     *
     * @param buffer The ByteBuffer to release back to the pool
     */
    suspend fun release(buffer: ByteBuffer) {
        mutex.withLock {
            // A new wrapper is enough for the lookup because equality is by buffer identity.
            val wrapper = BufferWrapper(buffer)
            // Verify buffer was actually in use
            if (inUseBuffers.remove(wrapper)) {
                // Reset position to ensure buffer is ready for reuse
                buffer.clear()
                // Only buffers handed out by acquire get back into the pool, so a double release
                // adds nothing.
                bufferPool.addLast(buffer)
                if (VERBOSE.value) Log.d("Released buffer. In use: ${inUseBuffers.size}/$poolSize")
            } else {
                // Unknown or already released buffers are logged and left out of the pool.
                Log.w("Warning: Attempted to release a buffer not in use.")
            }
        }
    }

    /**
     * Returns the current number of buffers in use and available.
     */
    suspend fun getUsageStats(): String {
        mutex.withLock {
            // The two counts are read under the lock so they agree with each other.
            return "In use: ${inUseBuffers.size}, Available: ${bufferPool.size}"
        }
    }
}
