/*
 * Exercises small adapter classes under Robolectric: a Deferred bridged to a ListenableFuture, a
 * file-change callback feeding a channel, a message actor whose scope ends, a handler factory
 * across SDK levels, an intent-sender request sent through a Parcel, and an enum-backed list. Each
 * test builds its object directly, drives it with plain inputs and checks only the visible
 * outcome, so the cases stay independent. The handler test alone changes shared state, the static
 * SDK_INT, and sets it to 35 when done.
 */
package app

import android.content.Intent
import android.content.IntentSender
import android.os.Binder
import android.os.Build
import android.os.Looper
import android.os.Parcel
import androidx.datastore.core.Message
import androidx.datastore.core.UnInitialized
import app.actor.MessageActor
import app.enums.EnumEntriesList
import app.futures.DeferredFutures
import app.futures.ScopedCallback
import app.handler.HandlerFactory
import app.intent.IntentSenderRequest
import com.welnerio.app.RunState
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import support.within

@RunWith(RobolectricTestRunner::class)
class AdaptersTest {
    @Test
    fun deferredOutcomeReachesTheFuture() {
        val value = CompletableDeferred<Any?>()
        val failed = CompletableDeferred<Any?>()
        val cancelled = CompletableDeferred<Any?>()
        // The futures are made before any outcome is set, so each must pick up a completion that
        // happens later rather than one already present.
        val futures = listOf(value, failed, cancelled).map { DeferredFutures.asListenableFuture(it) }
        value.complete("stored")
        failed.completeExceptionally(IOException("disk"))
        cancelled.cancel()
        assertEquals("stored", futures[0].get(10, SECONDS))
        // A failed Deferred surfaces as an ExecutionException whose cause is the original
        // IOException.
        assertTrue(assertThrows(ExecutionException::class.java) { futures[1].get(10, SECONDS) }.cause is IOException)
        assertTrue(futures[2].isCancelled)
    }

    @Test
    fun onlyTheWatchedFilesChangeIsSignalled() {
        // UNLIMITED capacity means a send never drops, so the two tryReceive calls below count
        // signals exactly: one success then one failure means exactly one signal.
        val signals = Channel<Unit>(Channel.UNLIMITED)
        val changed = ScopedCallback(1, File("/data/settings.pb"), signals)
        // Only the name matching the watched file's name signals; a different name and null are
        // both ignored.
        listOf("other.pb", null, "settings.pb").forEach { changed.invoke(it) }
        assertTrue(signals.tryReceive().isSuccess)
        assertTrue(signals.tryReceive().isFailure)
    }

    @Test
    fun endedScopeFailsEveryPendingUpdateAndClosesTheQueue() {
        // Runs once with plain cancellation (null) and once with an exceptional completion, since
        // the two endings fail the pending acks differently.
        listOf(null, IOException("store closed")).forEach { cause ->
            val job = Job()
            var completedWith: Throwable? = null
            val actor = MessageActor(CoroutineScope(job), { completedWith = it }, { })
            val acks = List(2) { CompletableDeferred<Any?>() }
            // Each queued update carries its own ack Deferred as the second argument, so every
            // pending update has something to fail.
            acks.forEach { actor.messageQueue.trySend(Message.Update({ it }, it, UnInitialized, job)) }
            if (cause == null) job.cancel() else job.completeExceptionally(cause)
            // within bounds each await, so a hang shows up as a failure instead of a stuck test;
            // every ack must end exceptionally.
            val failures = acks.map { runCatching { within { it.await() } }.exceptionOrNull()!! }
            if (cause == null) {
                assertTrue(failures.all { it is CancellationException })
            } else {
                // Only the message is compared for the acks, while the completion handler must
                // receive the very same cause object.
                assertTrue(failures.all { it is IOException && it.message == cause.message })
                assertSame(cause, completedWith)
            }
            assertTrue(actor.messageQueue.isClosedForSend)
        }
    }

    @Test
    fun createdHandlersAreAsynchronousOnBothSidesOfApi28() {
        val looper = Looper.getMainLooper()
        // Runs once at the current SDK level and once at 27, so the code on both sides of API 28
        // is covered.
        for (sdk in listOf(Build.VERSION.SDK_INT, 27)) {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
            val handler = HandlerFactory.createHandler(looper)
            val message = handler.obtainMessage()
            // A 60-second delay keeps the message queued so its asynchronous flag can be read;
            // removeCallbacksAndMessages then drops it.
            handler.sendMessageDelayed(message, 60_000)
            assertSame(looper, handler.looper)
            assertTrue(message.isAsynchronous)
            handler.removeCallbacksAndMessages(null)
        }
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }

    @Test
    fun intentSenderRequestSurvivesAParcel() {
        val sender = IntentSender(Binder())
        // A null fill-in intent must also round-trip, and then both the action and extra
        // comparisons reduce to null equals null.
        for (fill in listOf(Intent("fill").putExtra("n", 3), null)) {
            val parcel = Parcel.obtain()
            IntentSenderRequest(sender, fill, 8, 2).writeToParcel(parcel, 0)
            // Rewinding to position 0 is required before reading, or the CREATOR would start at
            // the end of what was written.
            parcel.setDataPosition(0)
            val read = IntentSenderRequest.CREATOR.createFromParcel(parcel)!!
            parcel.recycle()
            assertEquals(sender, read.sender)
            assertEquals(fill?.action, read.intent?.action)
            assertEquals(fill?.getIntExtra("n", 0), read.intent?.getIntExtra("n", 0))
            // Both flag ints must come back in their written order, mask 8 then values 2.
            assertEquals(listOf(8, 2), listOf(read.flagsMask, read.flagsValues))
        }
    }

    @Test
    fun enumEntriesListsConstantsByOrdinal() {
        val all = EnumEntriesList(RunState.values())
        // values() gives declaration order, so the list order checks ordinals: START 0, PENDING 1,
        // STOP 2.
        assertEquals(listOf(RunState.START, RunState.PENDING, RunState.STOP), all)
        assertEquals(listOf(true, 1, 1), listOf(all.contains(RunState.PENDING), all.indexOf(RunState.PENDING), all.lastIndexOf(RunState.PENDING)))
        // Both 3, one past the end, and -1 must throw rather than return null.
        assertThrows(IndexOutOfBoundsException::class.java) { all[3] }
        assertThrows(IndexOutOfBoundsException::class.java) { all[-1] }
        // A one-entry list checks absent constants: contains is false, indexOf is -1 and getOrNull
        // past the end is null.
        val first = EnumEntriesList(arrayOf(RunState.START))
        assertFalse(first.contains(RunState.STOP))
        assertEquals(-1, first.indexOf(RunState.STOP))
        assertNull(first.getOrNull(1))
    }
}
