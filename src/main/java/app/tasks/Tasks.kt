package app.tasks

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the task completes, then returns its result or throws its exception.
 * A cancelled task cancels the waiting coroutine.
 */
suspend fun <T : Any?> Task<T>.await(): T = awaitImpl(this, null)

private suspend fun <T : Any?> awaitImpl(task: Task<T>, cancellationTokenSource: CancellationTokenSource?): T {
    // Fast path before allocating a coroutine if the task is already complete.
    return if (task.isComplete) {
        // The exception is checked before isCanceled, so a failed task rethrows its own exception
        // rather than a cancellation.
        task.exception?.let { throw it }
        if (task.isCanceled){
            throw  CancellationException("Task $task was cancelled normally.")
        } else {
            task.result
        }
    } else {
        suspendCancellableCoroutine { cont ->
            // The listener runs directly on the thread that completes the task
            task.addOnCompleteListener(Executor { it.run() }) {
                it.exception?.run { cont.resumeWithException(this) }
                    ?: if (it.isCanceled) {
                        // A cancelled task cancels the coroutine instead of resuming it, so the
                        // caller sees a CancellationException.
                        cont.cancel()
                    } else {
                        cont.resume(it.result)
                    }
            }
            // Cancelling the coroutine stops the task only when a token source is given; await()
            // passes null, so the task keeps running.
            if (cancellationTokenSource != null) cont.invokeOnCancellation { cancellationTokenSource.cancel() }
        }
    }
}
