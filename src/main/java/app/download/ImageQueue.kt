/*
 * Runs each added image request in turn on one background thread. All callers share one lazily
 * made instance of the queue.
 */
package app.download

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Downloads the queued images one after another, off the main thread. */
class ImageQueue private constructor() {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun addRequest(request: ImageRequest) {
        executor.execute(request)
    }

    companion object {
        private var instance: ImageQueue? = null

        @Synchronized
        fun getInstance(): ImageQueue? {
            // The method is synchronized, so concurrent first calls still make only one queue and
            // one executor.
            if (instance == null) instance = ImageQueue()
            return instance
        }
    }
}
