/*
 * Tests the await extension on Task, run under runBlocking. A finished, a still-pending, a failed
 * and a cancelled task are each created through TaskCompletionSource. The pending cases start the
 * awaiting coroutine undispatched, so it is already suspended before the task completes. Results
 * come back as values, and failures as the same exception instance or as a CancellationException.
 */
package app.tasks

import android.os.Looper
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.TaskCompletionSource
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CancellationException

@RunWith(RobolectricTestRunner::class)
class TasksTest {

    @Test
    fun awaitReturnsTheResultOfACompleteAndOfAPendingTask() = runBlocking {
        val done = TaskCompletionSource<String>().apply { setResult("stored") }
        assertEquals("stored", done.task.await())

        val pending = TaskCompletionSource<String>()
        // Starting undispatched runs the block up to its first suspension at once, so await is
        // already waiting on the unfinished task when its result is set.
        val waiting = async(start = CoroutineStart.UNDISPATCHED) { pending.task.await() }
        pending.setResult("later")
        assertEquals("later", waiting.await())
    }

    @Test
    fun awaitRethrowsTheExceptionOfAFailedTask() = runBlocking {
        val error = IllegalStateException("no album")
        val source = TaskCompletionSource<String>()
        val waiting = async(start = CoroutineStart.UNDISPATCHED) {
            runCatching { source.task.await() }.exceptionOrNull()
        }
        source.setException(error)
        // The very exception instance comes back, not a wrapper.
        assertSame(error, waiting.await())
        try {
            // A task that has already failed throws at once, without suspending.
            source.task.await()
            fail("a failed task must throw")
        } catch (e: IllegalStateException) {
            assertSame(error, e)
        }
    }

    @Test
    fun awaitThrowsCancellationForACancelledTask() = runBlocking {
        val tokens = CancellationTokenSource()
        val source = TaskCompletionSource<String>(tokens.token)
        val waiting = async(start = CoroutineStart.UNDISPATCHED) {
            runCatching { source.task.await() }.exceptionOrNull()
        }
        // Cancelling the token cancels the task made from it.
        tokens.cancel()
        // The token hands the cancellation on through the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assert(waiting.await() is CancellationException)
        try {
            source.task.await()
            fail("a cancelled task must throw")
        } catch (e: CancellationException) {
            // The message is expected to mention the cancellation.
            assert(e.message!!.contains("cancelled"))
        }
    }
}
